/*
 * Keeps one chain of workflow processes linked through their parent fields, with currentProcess as
 * the head, and moves it as the app changes screens. The public start methods usually stack a new
 * process on the head, often after removing an earlier process of the same type. They report the
 * change to MaximaServiceWrapper and run the process through execute, onReturn and onResume. init
 * must run before getInstance returns anything, and the constructor builds the first chain from
 * cached orders. After attach, messages from the service reach onMessage, which handles order
 * updates and responses to requestParams.
 */
package ru.calbeto.maximaclient.fragments.workflow;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.maximaclient.adapters.FavoriteAddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.AboutProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ActivationProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.BankCardsProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ItemSelectionProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.NewMessageProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.NotifyProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.PromoCodeProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ReferencesProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ServiceBoundProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.SettingsProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ToDriverProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WorkflowProcess;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.PromoInfo;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.FlagMessage;
import ru.calbeto.maximaclient.messages.IndexMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSink;
import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;

public class WorkflowController
{
	/**
	 * Set once by init; getInstance returns null before that.
	 */
	volatile static WorkflowController instance;

	/**
	 * Guards the null check and construction in init, so two threads cannot each create a
	 * controller.
	 */
	static volatile Object lock = new Object();

	private final Context context;

	/**
	 * Head of the process chain; each process points to the one below it through parent, and going
	 * back pops to that parent.
	 */
	WorkflowProcess currentProcess;

	/**
	 * Forwards each message from the service to onMessage; attach hands it to the service.
	 */
	MessageSink messageListener;

	/**
	 * True while a progress indicator has been shown and not cleared, so showProgressText can
	 * clear the old one first.
	 */
	boolean progressShown = false;

	/**
	 * Id of the latest requestParams call; onMessage ignores code 10 responses with any other id.
	 */
	long paramsRequestId = 0;

	public WorkflowController(Context context)
	{
		this.context = context;
		messageListener = new MessageSink()
		{
			@Override
			public void dispatch(Message2 msg)
			{
				onMessage(msg);
			}
		};

		// Runs after context and messageListener are set, so the controller has a head process
		// once construction returns.
		initProcess();

	}

	public static WorkflowController getInstance()
	{
		return instance;
	}

	/**
	 * Only the first call builds the controller; later calls keep the first context and chain.
	 */
	public static void init(Context context)
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new WorkflowController(context);
		}
	}

	private void notifyProcessChange(WorkflowProcess oldProcess, WorkflowProcess newProcess)
	{
		notifyProcessChangeWithFlag(oldProcess, newProcess, true);
	}

	/**
	 * Optionally clears progress, always sends message code 42, then may reconnect the service;
	 * callers pick the order of this call relative to startProcess.
	 */
	private void notifyProcessChangeWithFlag(WorkflowProcess oldProcess, WorkflowProcess newProcess, boolean isNextService)
	{

		if (isNextService)
		{
			progressShown = false;
			MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(false));
		}

		// Sent on every process change, whatever the process types are.
		MaximaServiceWrapper.getInstance().dispatchMessage(new Message2(42));

		// reconnect only when a service-bound process is involved and the change
		// does not concern item selection or messages (except activation -> service-bound)

		if (oldProcess instanceof ServiceBoundProcess || newProcess instanceof ServiceBoundProcess)
		{
			// Example: ServiceBoundProcess to NewMessageProcess matches the first group, and the
			// old process is not an activation, so it returns without connecting.
			// ActivationProcess to ServiceBoundProcess makes the second group false, so it always
			// connects.
			if ((newProcess instanceof ItemSelectionProcess
					|| oldProcess instanceof NewMessageProcess
					|| newProcess instanceof NewMessageProcess)
					&&
					(!(oldProcess instanceof ActivationProcess)
							|| !(newProcess instanceof ServiceBoundProcess)
					)
					)
				return;

			MaximaServiceWrapper.getInstance().connect();
		}
	}

	/**
	 * Only codes 14 and 10 are handled; other codes are ignored.
	 */
	private void onMessage(Message2 msg)
	{

		switch (msg.code)
		{

			// order update
			case 14:
			{
				WorkflowProcess mainProcess = getProcess(MainWorkflowProcess.class);
				// Expects a vector holding at least one order and uses only its first element.
				Order2 order = ((Vector<Order2>) msg.payload).elementAt(0);
				if (mainProcess != null)
				{
					MainWorkflowProcess m = (MainWorkflowProcess) mainProcess;

					// Same-state updates leave the active order untouched, so the process is not
					// reset by repeated updates.
					if (OrderNotifier.isStateChanged(m.getActiveOrder(), order))
					{
						m.setActiveOrder(order);
					}
				}
				else
				{
					// With no main process in the chain, finished orders are ignored and an
					// unfinished one opens a main process on top of the head.
					if (!order.isFinished())
					{
						replaceProcess(new MainWorkflowProcess(this, getCurrent(), order));
					}
				}

				return;
			}

			// response to a request, checked against the params request id
			case 10:
			{
				ErrorMessage errorMessage = (ErrorMessage) msg;

				// Drops responses to older requests, including those that arrive after a newer
				// requestParams call replaced the id.
				if (errorMessage.requestId != paramsRequestId) return;

				// Done before branching, so both the error and the success paths clear the
				// indicator shown by requestParams.
				hideProgress();

				if (!errorMessage.hasError)
				{
					PromoInfo info = PromoInfo.create(errorMessage.payload);

					// The request itself succeeded but the promo info reports a failure; its text
					// is shown and no process opens.
					if (info.isFailed())
					{
						showText(info.getErrorMessage());
						return;
					}

					ReferencesProcess process = new ReferencesProcess(this,
							currentProcess,
							info.promoCode,
							info.invitingCount,
							info.invitedCount);

					if (!AppConfig.testMode)
					{
						process.setTexts(info.smsText, info.shareText);
					}

					// Passing false skips the extra progress-clear message, since hideProgress
					// already sent one.
					getInstance().setProcess(process, false);
				}
				else
				{
					showText(errorMessage.errorMessage);
				}
			}
		}
	}

	/**
	 * Makes the nearest process of the given type the head by relinking the process above it to
	 * the target's parent. Callers check hasInChain first, because a missing target leaves nothing
	 * to switch to. Example: with C over B over M over S and C as head, switchTo(M) sets B.parent
	 * to S and makes M the head with parent S, so C and B are no longer reachable from the head.
	 */
	private void switchTo(Class<?> newProcessType)
	{

		// Light processes are dropped first, so they do not take part in the relinking below.
		removeLightProcesses();

		WorkflowProcess newProcess = getProcess(newProcessType);

		WorkflowProcess currentChecker = currentProcess;

		if (currentProcess != newProcess)
		{
			while (currentChecker != null)
			{
				if (currentChecker.parent == newProcess)
				{
					currentChecker.parent = newProcess.parent;
					break;
				}

				currentChecker = currentChecker.parent;
			}
		}

		WorkflowProcess old = currentProcess;
		currentProcess = newProcess;

		notifyProcessChange(old, currentProcess);
	}

	/**
	 * The order execute, onReturn, then onResume through refreshCurrent is fixed. The resume
	 * applies to the head, which callers have already set to this process.
	 */
	private final void startProcess(WorkflowProcess process)
	{
		removeLightProcesses();
		process.execute();
		process.onReturn();
		refreshCurrent();
	}

	private boolean isSpecialCode(int code)
	{
		return WorkflowCodes.CODES.contains(code);
	}


	/**
	 * Keeps cached orders that are unfinished, or card-paid and still Running. Then it picks the
	 * starting process: a main process for a kept order, otherwise a service-bound or activation
	 * process.
	 */
	private final void initProcess()
	{
		currentProcess = new ServiceBoundProcess(this, null);

		Vector<Order> filteredOrders = OrderCache.getInstance().getOrders(true);

		if (filteredOrders != null)
		{
			// Iterates from the end, so removeElementAt does not shift elements that are still to
			// be checked.
			for (int i = filteredOrders.size() - 1; i >= 0; --i)
			{
				Order order = filteredOrders.elementAt(i);
				if (!order.isFinished() || (order.isPaidByCard() && order.getState() == OrderState.Running))
				{
					continue;
				}

				filteredOrders.removeElementAt(i);
			}

		}

		// Example: in test mode with no kept orders and no login, the chain starts with
		// ActivationProcess; outside test mode it starts with ServiceBoundProcess.
		if (filteredOrders == null || filteredOrders.size() == 0)
		{
			// in test mode a client that is not logged in starts with activation
			if (!AppConfig.testMode || ClientSession.getInstance().isLoggedIn())
			{
				currentProcess = new ServiceBoundProcess(this, null);
			}
			else
			{
				currentProcess = new ActivationProcess(this, null);
			}

		}
		else
		{
			// Test mode uses the first kept order and normal mode the last; both casts need the
			// cached order to be an Order2.
			if (AppConfig.testMode)
			{
				currentProcess = new MainWorkflowProcess(this, null, (Order2) filteredOrders.elementAt(0));
			}
			else
			{
				currentProcess = new MainWorkflowProcess(this, null, (Order2) filteredOrders.lastElement());
			}
		}
	}

	private boolean hasProcess()
	{
		return currentProcess != null;
	}

	/**
	 * Walks down from the head. When a parent is Light, it links the process above to that
	 * parent's parent and finishes it, then continues from the new parent. The head itself is
	 * never checked.
	 */
	private final void removeLightProcesses()
	{
		WorkflowProcess checker = currentProcess;

		while (checker != null)
		{
			WorkflowProcess next = checker.parent;

			if (next == null)
				return;

			if (next.getProcessType() == WorkflowProcessType.Light)
			{
				checker.parent = next.parent;
				next.finish();
			}

			checker = checker.parent;
		}

		checker = null;


		if ((checker != null))
		{
			while (true)
			{
				if ((checker != null))
				{
					if (checker.getProcessType() == WorkflowProcessType.Light)
					{
						WorkflowProcess p = checker;
						checker.parent = checker.parent;
						p.finish();
					}

					checker = checker.parent;
				}
				else
				{
					checker = null;

					break;
				}
			}
		}
	}

	/**
	 * Returns the process nearest the head that is an instance of the type, subclasses included,
	 * or null.
	 */
	public final WorkflowProcess findProcess(Class<?> processType, Object tag)
	{
		WorkflowProcess p = currentProcess;

		while (p != null)
		{
			if (processType.isInstance(p))
			{
				return p;
			}
			p = p.parent;
		}

		return null;
	}

	public void sendCoordinates(double latitude, double longitude)
	{
		MaximaServiceWrapper.getInstance().dispatchMessage
				(
						new IndexMessage(2, new GeoPoint2(latitude, longitude))
				);
	}

	/**
	 * If the head is of another kind, it only resumes the head. Otherwise it passes the progress
	 * to canHandle and ignores the result.
	 */
	public void updateProgress(int kind, int progress)
	{
		if (currentProcess.getKind() != kind)
		{
			refreshProcess(currentProcess);
			return;
		}

		currentProcess.canHandle(progress);
	}

	/**
	 * Does nothing when no server scheme is configured. An existing message process that has
	 * replies merges the new items and is started again as the head. One without replies is
	 * replaced even when items is empty. With no existing process, null or empty items open
	 * nothing.
	 */
	public void startListProcess(int kind, Vector<ru.calbeto.maximaclient.app.news.NewsItem> items)
	{
		if (StringUtils.isEmpty(AppConfig.serverScheme))
		{
			return;
		}

		NewMessageProcess existingProcess = (NewMessageProcess) getProcess(NewMessageProcess.class);

		if (existingProcess != null && existingProcess.getReplies() != null)
		{
			existingProcess.mergeReplies(kind, items);
			replaceProcess(existingProcess);
			return;
		}

		NewMessageProcess message = null;

		if (existingProcess != null)
		{
			// Detaching sends no change notice; setProcess below reports the change from whatever
			// head remains.
			detachProcess(existingProcess);
			message = new NewMessageProcess(this, getCurrent(), kind, items);
		}
		else
		{
			if (items == null || items.size() <= 0) return;

			message = new NewMessageProcess(this, getCurrent(), kind, items);
		}

		setProcess(message, true);
	}


	/**
	 * If the head matches, it is finished and popped with a change notice, and the walk stops
	 * there. Otherwise, matching parents lower in the chain are unlinked and finished without any
	 * notice or restart.
	 */
	public final void removeProcessOfType(Class<?> processType)
	{
		if (processType.isInstance(currentProcess))
		{
			WorkflowProcess old = currentProcess;
			currentProcess.finish();
			currentProcess = currentProcess.parent;
			notifyProcessChange(old, currentProcess);
			return;
		}

		WorkflowProcess checker = currentProcess;

		while (checker != null)
		{
			WorkflowProcess next = checker.parent;

			if (next == null)
				return;

			if (processType.isInstance(next))
			{
				checker.parent = next.parent;
				next.finish();
			}

			checker = checker.parent;
		}

		checker = null;


		if ((checker != null))
		{
			while (true)
			{
				if ((checker != null))
				{
					if (processType.isInstance(checker))
					{
						WorkflowProcess p = checker;
						checker.parent = checker.parent;
						p.finish();
					}

					checker = checker.parent;
				}
				else
				{
					checker = null;

					break;
				}
			}
		}
	}

	/**
	 * Does nothing while an AboutProcess is already the head. An empty url leaves the new process
	 * without setUrl.
	 */
	public void startTextProcess(String url)
	{
		if (!(currentProcess instanceof AboutProcess))
		{
			removeProcessOfType(AboutProcess.class);

			WorkflowProcess old = currentProcess;
			currentProcess = new AboutProcess(this, currentProcess);

			if (!StringUtils.isEmpty(url))
				((AboutProcess) currentProcess).setUrl(url);

			// The change notice goes out before the process starts here, unlike setProcess, which
			// starts it first.
			notifyProcessChange(old, currentProcess);
			startProcess(currentProcess);
		}
	}

	/**
	 * The order comes from OrderCache and is cast to Order2 before it is handed to a new main
	 * process stacked on the head.
	 */
	public void startOrderProcess(OrderKey key)
	{
		removeProcessOfType(MainWorkflowProcess.class);
		replaceProcess(new MainWorkflowProcess(
				this,
				currentProcess,
				(Order2) OrderCache.getInstance().getOrder(key, true)));
	}

	/**
	 * Drops the service-bound process rather than any earlier main process before stacking the
	 * form's order.
	 */
	public void startFormProcess(Order2 order)
	{
		removeProcessOfType(ServiceBoundProcess.class);
		replaceProcess(new MainWorkflowProcess(
				this,
				currentProcess,
				order));
	}

	public void acknowledgeNews(NewsItem item)
	{
		MaximaServiceWrapper.getInstance().addNewsItem(item);
	}

	/**
	 * The new process keeps whatever parent the caller gave it, and the old head is not finished
	 * here. The change notice comes before start and always clears progress.
	 */
	public void replaceProcess(WorkflowProcess newProcess)
	{
		WorkflowProcess old = currentProcess;
		currentProcess = newProcess;
		notifyProcessChange(old, currentProcess);
		startProcess(currentProcess);
	}

	/**
	 * Starts the process before reporting the change, and passes isNextService on to decide
	 * whether progress is cleared.
	 */
	public final void setProcess(WorkflowProcess newProcess, boolean isNextService)
	{
		WorkflowProcess old = currentProcess;
		currentProcess = newProcess;
		startProcess(newProcess);
		notifyProcessChangeWithFlag(old, newProcess, isNextService);
	}

	/**
	 * Registers the service with each process from head to bottom, then subscribes messageListener
	 * so order updates reach onMessage.
	 */
	public void attach(MaximaClientService service)
	{
		WorkflowProcess checker = currentProcess;

		while (true)
		{
			if ((checker != null))
			{
				checker.register(service);
				checker = checker.parent;
			}
			else
			{
				checker = null;
				break;
			}
		}

		service.handleOrderAdded(messageListener);
	}

	/**
	 * Returns true only for codes in WorkflowCodes; for any other code it returns false whatever
	 * the chain holds.
	 */
	public boolean isProcessActive(int code)
	{
		if (isSpecialCode(code))
		{
			return true;
		}

		if (!hasProcess())
		{
		}

		return false;
	}

	/**
	 * Searches downward from the given process, not from the head.
	 */
	final boolean hasInChain(WorkflowProcess process, Class<?> processType)
	{
		while (process != null)
		{
			if (processType.isInstance(process))
			{
				return true;
			}

			process = process.parent;
		}

		return false;
	}

	public final WorkflowProcess getProcess(Class<?> processType)
	{
		return findProcess(processType, null);
	}

	public final void refresh()
	{
		if (!hasProcess())
		{
			// With no head, code 3 builds a service-bound process; otherwise the head is started
			// again.
			startActionProcess(3); // refresh
		}
		else
		{
			startProcess(currentProcess);
		}
	}

	/**
	 * Special codes change the chain and then restart the head. Any other code goes to the head's
	 * canHandle, which needs a non-null head.
	 */
	public void startActionProcess(int action)
	{

		if (isSpecialCode(action))
		{
			WorkflowProcess old;

			switch (action)
			{
				case 2:

					// Refuses a second activation while one is anywhere in the chain, and tells
					// the user through message code 9.
					if (hasInChain(currentProcess, ActivationProcess.class))
					{
						MaximaServiceWrapper.getInstance().dispatchMessage(
								new Message2(9, context.getString(R.string.complite_register_process_first)));
						return;
					}

					old = currentProcess;
					currentProcess = new ActivationProcess(this, currentProcess);
					notifyProcessChange(old, currentProcess);
					break;
				case 3:
				{
					if (currentProcess instanceof ActivationProcess)
					{
						showMessageRes(R.string.complite_register_process_first);
						return;
					}

					if (hasInChain(currentProcess, ActivationProcess.class))
					{
						showMessageRes(R.string.complite_register_process_first);
						return;
					}

					boolean processAttached = false;

					// When the head is not a main process but a MainWorkflowProcess is anywhere in
					// the chain, it returns with no change or restart. Otherwise a
					// ServiceBoundProcess is stacked on the head.
					if (!(currentProcess instanceof MainWorkflowProcess))
					{
						if (getProcess(MainWorkflowProcess.class) != null) return;

						if (hasInChain(currentProcess, MainWorkflowProcess.class))
						{
							processAttached = true;
							switchTo(MainWorkflowProcess.class);
						}

						if (!processAttached)
						{
							old = currentProcess;
							currentProcess = new ServiceBoundProcess(this, currentProcess);

							notifyProcessChange(old, currentProcess);
						}
					}
					else
					{
						return;
					}
					break;
				}
				case 5:
				{
					// Repeating the action while notifications are on top returns without
					// restarting the head.
					if (currentProcess instanceof NotifyProcess) return;

					removeProcessOfType(NotifyProcess.class);
					old = currentProcess;
					currentProcess = new NotifyProcess(this, currentProcess);
					notifyProcessChange(old, currentProcess);
					break;
				}
				case 10:
					// Only removes a service-bound process and surfaces an existing main one;
					// nothing new is stacked, but the head still restarts below.
					removeProcessOfType(ServiceBoundProcess.class);

					if (hasInChain(currentProcess, MainWorkflowProcess.class))
					{
						switchTo(MainWorkflowProcess.class);
					}
					break;

				case 7:
				{
					// Same pattern as code 5: no duplicate on top, and any lower copy is removed
					// first.
					if (currentProcess instanceof SettingsProcess) return;

					removeProcessOfType(SettingsProcess.class);
					old = currentProcess;
					currentProcess = new SettingsProcess(this, currentProcess);
					notifyProcessChange(old, currentProcess);
				}
			}

			// Each special case that did not return above restarts the current head.
			startProcess(currentProcess);
			return;
		}

		currentProcess.canHandle(action);
	}

	public void startInputProcess(String url)
	{
		if (!(currentProcess instanceof ToDriverProcess))
		{
			removeProcessOfType(ToDriverProcess.class);
			WorkflowProcess old = currentProcess;
			// Without a url, the process uses its url-less constructor.
			currentProcess = StringUtils.isEmpty(url) ?
					new ToDriverProcess(this, currentProcess) :
					new ToDriverProcess(this, currentProcess, url);
			notifyProcessChange(old, currentProcess);
			startProcess(currentProcess);
		}
	}

	/**
	 * Resumes only the head, and only when asked for the head itself or for null.
	 */
	public void refreshProcess(WorkflowProcess process)
	{
		if (currentProcess != null)
			if (currentProcess == process || process == null)
				currentProcess.onResume();
	}

	public void sendLocation(double latitude, double longitude)
	{
		MaximaServiceWrapper.getInstance().dispatchMessage
				(
						new IndexMessage(2, new GeoPoint2(latitude, longitude))
				);
	}

	public void reset()
	{
		// Clearing the head first makes replaceProcess report a change from null and leaves the
		// old chain unreachable; the activation process has no parent.
		currentProcess = null;
		replaceProcess(new ActivationProcess(this, null));
	}

	public void showMessageRes(int messageId)
	{
		showText(context.getString(messageId));
	}

	/**
	 * Message code 9 carries text for the user.
	 */
	public void showText(String text)
	{
		MaximaServiceWrapper.getInstance().dispatchMessage(
				new Message2(9, text));
	}

	/**
	 * Returns true only when the process was the head. The head is finished and popped without a
	 * change notice. A lower match is unlinked and finished but still returns false, as does a
	 * process that is not in the chain.
	 */
	public boolean detachProcess(WorkflowProcess process)
	{
		if (process == currentProcess)
		{
			WorkflowProcess old = currentProcess;

			currentProcess.finish();

			currentProcess = currentProcess.parent;

			return true;
		}

		WorkflowProcess checker = currentProcess;

		while (checker != null)
		{
			WorkflowProcess next = checker.parent;

			if (next == null) return false;

			if (process == next)
			{
				checker.parent = next.parent;

				next.finish();

				return false;
			}

			checker = checker.parent;
		}

		checker = null;


		if ((checker != null))
		{
			while (true)
			{
				if ((checker != null))
				{
					if (process == checker)
					{
						WorkflowProcess p = checker;
						checker.parent = checker.parent;
						p.finish();
						return false;
					}

					checker = checker.parent;
				}
				else
				{
					checker = null;
					return false;
				}
			}
		}

		return false;
	}

	public void requestState()
	{
		MaximaServiceWrapper.getInstance().dispatchMessage(new IndexMessage(1));
	}

	public void showMessageResId(int id)
	{
		showText(context.getString(id));
	}

	public void sendMessageText(String message)
	{
		MaximaServiceWrapper.getInstance().dispatchMessage(
				new Message2(2, message));
	}

	/**
	 * Acts only when the head was popped. If the chain is then empty, a new ServiceBoundProcess is
	 * started; after that it reports the change and resumes the head. Finishing a lower process
	 * unlinks it without notice or refresh.
	 */
	public void finishProcess(WorkflowProcess process)
	{
		WorkflowProcess old = currentProcess;

		if (detachProcess(process))
		{
			if (currentProcess == null)
			{
				currentProcess = new ServiceBoundProcess(this, null);
				currentProcess.execute();
				currentProcess.onReturn();
			}

			notifyProcessChange(old, currentProcess);
			refreshCurrent();
		}
	}

	/**
	 * Requires a non-null head.
	 */
	public void stopCurrent()
	{
		currentProcess.onHide();
	}

	public void showProgressRes(int id)
	{
		showProgressText(getContext().getString(id));
	}

	/**
	 * Clears an indicator that is still showing before it sends the new text, so only one is
	 * shown.
	 */
	public void showProgressText(String text)
	{
		if (progressShown)
		{
			MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(false));
		}

		progressShown = true;
		MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(true, text));
	}

	/**
	 * Same as finishProcess but skips refreshCurrent, so the new head gets no onResume call.
	 */
	public void finishProcessQuietly(WorkflowProcess process)
	{
		WorkflowProcess old = currentProcess;

		if (detachProcess(process))
		{
			if (currentProcess == null)
			{
				currentProcess = new ServiceBoundProcess(this, null);
				currentProcess.execute();
				currentProcess.onReturn();
			}

			notifyProcessChange(old, currentProcess);
		}
	}


	public void refreshCurrent()
	{
		refreshProcess(currentProcess);
	}


	/**
	 * A head that can go back inside itself keeps its place and is only resumed. Otherwise it is
	 * finished and its parent becomes the head. Returns false at the bottom of the chain so the
	 * caller can handle back itself.
	 */
	public boolean goBack()
	{
		if (currentProcess == null)
			return false;

		if (currentProcess.canGoBack())
		{
			refreshCurrent();
			return true;
		}

		if (currentProcess.parent != null)
		{
			currentProcess.finish();
			WorkflowProcess old = currentProcess;
			currentProcess = currentProcess.parent;
			currentProcess.onReturn();
			notifyProcessChange(old, currentProcess);
			refreshCurrent();
			return true;
		}

		return false;
	}

	public Context getContext()
	{
		return context;
	}

	public WorkflowProcess getCurrent()
	{
		return currentProcess;
	}

	public void requestSync()
	{
		MaximaServiceWrapper.getInstance().dispatchMessage(
				new Message2(39));
	}

	public Vector<FavoriteAddressItem> getSessionItems()
	{
		return MaximaServiceWrapper.getInstance().getAllItems();
	}

	public void hideProgress()
	{
		progressShown = false;
		MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(false));
	}


	public void showEmptyProgress()
	{
		showProgressText("");
	}

	/**
	 * Uses the singleton rather than this; both are the same object once init has run.
	 */
	public final void startEditProcess()
	{
		setProcess(new BankCardsProcess(WorkflowController.getInstance(), WorkflowController.getInstance().getCurrent()), true);
	}

	public void requestParams()
	{
		// A new id is set before the request, so a response to an earlier request is ignored in
		// onMessage.
		paramsRequestId = IdGenerator.nextLongId();
		showProgressRes(R.string.references__loading_params);
		MaximaServiceWrapper.getInstance().requestRefParams(paramsRequestId);
	}

	public void startListProcessIfAllowed()
	{
		if (StringUtils.isEmpty(AppConfig.serverScheme))
		{
			return;
		}

		// Removes any existing message process so the new one is the only one stacked on top.
		if (getProcess(NewMessageProcess.class) != null)
			removeProcessOfType(NewMessageProcess.class);

		setProcess(new NewMessageProcess(this, currentProcess), true);
	}

	public void startInfoProcess()
	{
		setProcess(new PromoCodeProcess(this, currentProcess), true);
	}
}
