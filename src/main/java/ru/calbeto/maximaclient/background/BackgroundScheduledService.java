/*
 * Runs one background check of the user's orders and messages each time BackgroundMonitor's alarm
 * starts it. It picks a reachable server, fetches the order list and each order's current details,
 * compares them with the orders kept in OrderCache, and posts or cancels notifications by order
 * state before fetching pushed news. During the run it rebuilds a '#'-separated string in the
 * preference orders_notification_numbers, one 'key;sms;call#' entry per tracked order, and saves
 * it; CallStateReciver reads this string through cancelNotificationsByNumber. At the end the alarm
 * period drops to 15 seconds while orders are open and returns to the default once none are.
 */
package ru.calbeto.maximaclient.background;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.InstanceId;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.cache.NewsStorage;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.maximaclient.http.UrlBuilder;
import ru.calbeto.maximaclient.http.response.ActiveOrders;
import ru.calbeto.maximaclient.http.response.FeedResponse;
import ru.calbeto.maximaclient.http.response.MessagesResponse;
import ru.calbeto.maximaclient.http.response.OrderHistory;
import ru.calbeto.maximaclient.http.response.OrgInfoResponse;
import ru.calbeto.maximaclient.http.response.ServerInfo;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.notifications.NotificationHelper;
import ru.calbeto.utils.logging.LogHelper;

/**
 * IntentService handles each start intent on a worker thread, one at a time, so the network calls
 * below run off the main thread.
 */
public class BackgroundScheduledService extends IntentService
{
	public BackgroundScheduledService()
	{
		super("BackgroundScheduledService");
	}

	/// <summary>
	/// Заменяет запись по номеру заказа на заданную
	/// </summary>
	private String replaceOrderEntry(String str, OrderKey key, String newValue)
	{
		// Entries look like 'key;sms;call#'. The replaced span runs from the entry's first
		// character up to, but not including, its closing '#', which str.substring(end) keeps; the
		// text before the entry is kept as left.
		int start = 0;
		int end = 0;
		String room = key.toString();
		// The first entry has no leading '#', so it is matched by prefix; including the trailing
		// ';' keeps key 12 from matching an entry for 123.
		if (str.startsWith(room + ";"))
		{
			start = 0;
			end = str.indexOf("#");
		}
		else
		{
			String pattern1 = "#" + room + ";";
			// An order that the list does not hold yet is added at its end.
			start = str.indexOf(pattern1);
			if (start < 0)
				return str + newValue;
			// Skips the '#' so the separator that ends the previous entry stays in left.
			start = start + 1; 
			end = str.indexOf("#", start);
		}

		String left = "";
		if (start > 0)
		{
			left = str.substring(0, start);
		}

		return left + newValue + str.substring(end);
	}

	/// <summary>
	/// Отменяет уведомления по заказам, в записи которых встречается номер
	/// </summary>
	public static void cancelNotificationsByNumber(Context context, String phone)
	{
		try
		{
			// An empty number would match every entry in the contains checks below, since any
			// string contains "", so the method returns at once.
			if (StringUtils.isEmpty(phone))
			{
				return ;
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String notifiedOrders = pref.getString("orders_notification_numbers", "");

			if (AppConfig.isTablet(context))
			{
				LogHelper.logDebug("Cancel notifications by number " + phone + " for " + notifiedOrders);
			}

			//Проверяем наличие в списке отслеживаемых заказов
			if (notifiedOrders.contains(phone))
			{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Entries are split on '#' and matched by plain substring, so a number found in
				// any field of an entry cancels that order's notification, keyed by the id parsed
				// from the entry's first field.
				String[] lines = notifiedOrders.split("#");
				if (lines != null && lines.length > 0)
				{
					for(String line : lines)
					{
						if (!StringUtils.isEmpty(line) && line.contains(phone))
						{
							String[] keys = line.split(";");
							OrderKey key = OrderKey.parse(keys[0]);
							notificationManager.cancel(key.id);
						}
					}
				}
			}
		}
		catch(NumberFormatException ex)
		{
			// Only NumberFormatException is caught here; it is logged and stops the scan of the
			// remaining entries.
			LogHelper.logException(ex);
		}
	}

	private void updateActiveServer(SharedPreferences pref)
	{
		//очищаем HttpClient
		HttpClient.restart();

		// The index at the start marks where rotation began; when rotating returns to it, every
		// server has been tried and the method gives up with apiKey empty.
		int currentServerIndex = pref.getInt("active_server_index", 0);
		boolean needUpdate = true;
		// Each pass tries the currently active server; the loop repeats only while needUpdate is
		// true, so after a rotation the next server is tried only when no branch had cleared
		// needUpdate.
		do
		{
			InstanceId server = AppConfig.getActiveServer(BackgroundScheduledService.this, pref);
			if (server != null)
			{
				try
				{
					// port is used here as a lookup mode: 1 takes the base address from a feed
					// title, 0 from a server-info reply, 2 uses host as given, and 11 and 10 read
					// an id those same two ways and resolve it through fetchServer.
					if (server.port == 1)
					{
						String response = HttpClient.get(UrlBuilder.identity(server.host));
						if (!StringUtils.isEmpty(response))
						{
							FeedResponse feedResponse = new FeedResponse(response);
							if (!feedResponse.isFailed() && !StringUtils.isEmpty(feedResponse.feedTitle))
							{
								AppConfig.apiKey = RequestUtils.stripHttp(feedResponse.feedTitle);
								needUpdate = false;
							}
						}
					}
					else if (server.port == 0)
					{
						String response = HttpClient.get(UrlBuilder.identity(server.host));
						if (!StringUtils.isEmpty(response))
						{
							ServerInfo serverInfo = new ServerInfo(response);
							if (!serverInfo.isFailed())
							{
								AppConfig.apiKey = RequestUtils.stripHttp(serverInfo.getServer());
								needUpdate = false;
							}
						}
					}
					else if (server.port == 2)
					{
						// No request is made here and needUpdate stays true; the ping check below
						// decides whether this host is kept.
						AppConfig.apiKey = server.host;
					}
					else if (server.port == 11)
					{
						String response = HttpClient.get(UrlBuilder.identity(server.host));
						if (!StringUtils.isEmpty(response))
						{
							FeedResponse feedResponse = new FeedResponse(response);
							if (!feedResponse.isFailed() && !StringUtils.isEmpty(feedResponse.feedTitle))
							{
								needUpdate = !fetchServer(feedResponse.feedTitle);
							}
						}
					}
					else if (server.port == 10)
					{
						String response = HttpClient.get(UrlBuilder.identity(server.host));
						if (!StringUtils.isEmpty(response))
						{
							ServerInfo serverInfo = new ServerInfo(response);
							if (!serverInfo.isFailed() && !StringUtils.isEmpty(serverInfo.getServer()))
							{
								needUpdate = !fetchServer(serverInfo.getServer());
							}
						}
					}
				}
				catch(Exception ex)
				{
					// A failed lookup is only logged; the ping check still runs, so an apiKey left
					// from an earlier pass or run is kept if it answers.
					LogHelper.logException(ex);
				}
			}

			// A server counts as usable only if its ping URL returns a non-empty body; otherwise
			// the key is cleared and the next server becomes active.
			if (StringUtils.isEmpty(AppConfig.apiKey) || !hasResponse(AppConfig.apiKey))
			{
				AppConfig.apiKey = "";
				AppConfig.rotateServer(BackgroundScheduledService.this, pref);
				if (currentServerIndex == pref.getInt("active_server_index", 0))
				{
					//выходим, все исчерпаны
					return ;
				}
			}
			else
			{
				needUpdate = false;
			}

		} while(needUpdate);
	}

	/// <summary>
	/// регистрируем все уведомленные заказы в кеше
	/// </summary>
	private void registerOrders(Vector<Order> orders) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		// Called only in test mode. For each distinct origin and destination pair among the
		// orders, it asks the server for that organisation's settings and stores them in
		// InstanceCache; onHandleIntent later calls loadInstance per order and skips orders with
		// no entry.
		if (orders != null && orders.size() > 0)
		{
			Vector<OrderKey> orgs = new Vector<OrderKey>();
			for (Order order : orders)
			{
				// The order id is set to 0 so orders of the same pair give equal keys; duplicates
				// are dropped through Vector.contains, which relies on OrderKey.equals.
				OrderKey key = new OrderKey(order.getIdent().originId, order.getIdent().destinationId, 0);
				if (!orgs.contains(key))
				{
					orgs.add(key);
				}
			}
			
			if (orgs.size() > 0)
			{
				for (OrderKey org : orgs)
				{
                    InstanceCache.getInstance().findEntry(org.originId, org.destinationId);
					
					String params = RequestUtils.buildDefaultParams();
					// The pair is appended as extra newline-separated fields, e.g.
					// '\nid_o=3\nid_d=8', and the whole text is encrypted before posting.
					params += "\nid_o=" + org.originId + "\nid_d=" + org.destinationId;
					String request = CryptoUtils.getInstance().encrypt(params, AppConfig.cryptoKey, AppConfig.cryptoIv);
					String response = HttpClient.post(true, UrlBuilder.getByIdUrl(AppConfig.apiKey), request);
					String data = CryptoUtils.getInstance().decrypt(response, AppConfig.cryptoKey, AppConfig.cryptoIv);
					OrgInfoResponse orgInfo = OrgInfoResponse.fromObject(data);
					// A null or failed reply just leaves that pair uncached; a thrown error
					// instead ends the method and reaches the caller.
					if (orgInfo != null && !orgInfo.isFailed())
					{
						CachedInstance cache = new CachedInstance(orgInfo.orgId, orgInfo.destId, orgInfo.address
								, orgInfo.geo, orgInfo.radius, System.currentTimeMillis(), orgInfo.bonusFactor);
						
						cache.setRetries(orgInfo.addressSearchMode);
						cache.setKey(orgInfo.urlBecomeDriver);
						cache.setState(orgInfo.urlAbout);
						InstanceCache.getInstance().put(cache);
					}
				}
			}
		}
	}
	
	
	
	
	/// <summary>
	/// Проверяем наличие подключения
	/// </summary>
	private boolean hasResponse(String server)
	{
		try
		{
			// Any non-empty reply counts as reachable; errors are logged and count as unreachable.
			String response = HttpClient.get(true, UrlBuilder.pingUrl(server));
			return !StringUtils.isEmpty(response);
		}
		catch(Exception ex)
		{
			LogHelper.logException(ex);
		}
		return false;
	}

	/// <summary>
	/// По идентификатору сервиса находит адрес сервера
	/// </summary>
	private boolean fetchServer(String serverId) throws IOException
	{
		// The address comes from a second request keyed by the service id and the saved saas id;
		// only a successful ServerInfo sets apiKey, and IO errors go to the caller.
		String serverAddress = RequestUtils.stripHttp(serverId);
		String saasId = AppConfig.getStringParam(BackgroundScheduledService.this, AppConfig.saasIdKey, "");
		String url = UrlBuilder.getServerAddressByIdUrl(serverAddress, saasId);
		String response = HttpClient.get(UrlBuilder.identity(url));
		if (!StringUtils.isEmpty(response))
		{
			ServerInfo serverInfo = new ServerInfo(response);
			if (!serverInfo.isFailed())
			{
				AppConfig.apiKey = RequestUtils.stripHttp(serverInfo.getServer());
				return true;
			}
		}
		return false;
	}

	/// <summary>
	/// Проверяем наличие заказа в списке отслеживаемых
	/// </summary>
	private boolean isNewOrder(Vector<OrderNotice> orders, Order2 order)
	{
		for (OrderNotice n : orders)
		{
			if (n.ident.matches(order.getIdent()))
			{
				return false;
			}
		}
		return true;
	}

	/// <summary>
	/// Проверяет, изменился ли заказ по сравнению с кешем
	/// </summary>
	private boolean isChangedOrder(Vector<OrderNotice> orders, Order2 order)
	{
		//Проверяем статус заказа и стадию
		//проверяем, отслеживали ли мы этот заказ, появился ли новый заказ
		//изменился ли статус по сравнению с хранимым
		for (OrderNotice n : orders)
		{
			if (n.ident.matches(order.getIdent()))
			{
				// For a tracked order, a change means either a different state code or a different
				// revision hash.
				return (OrderNotifier.fromCode((int)n.state) != order.state || n.revision != order.hash);
			}
		}
		// An order not yet tracked counts as changed only when OrderNotifier.isActive says so, so
		// unseen inactive orders raise no notification.
		return OrderNotifier.isActive(order);
	}

	/// <summary>
	/// Обновляет запись в списке уведомлений
	/// </summary>
	private void updateEntry(Vector<OrderNotice> list, Order2 order)
	{
		// Only the first matching notice is updated.
		for (OrderNotice n : list)
		{
			if (n.ident.matches(order.getIdent()))
			{
				n.revision = order.hash;
				n.state = OrderNotifier.toCode(order.state);
				break ;
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			try
			{
				// In logging mode the whole check is skipped; the finally below still stops
				// HttpClient.
				if (AppConfig.logEnabled)
				{
					return ;
				}

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this); 
				ClientSession.getInstance().loadFrom(this, pref);

				// Without a saved session uid there is nothing to query, so the run ends.
				String connectString = ClientSession.getInstance().getUid();
				if (StringUtils.isEmpty(connectString))
				{
					return ;
				}
				
				if (!RequestUtils.isNetworkAvailable(this))
				{
					return ;
				}
				
				try
				{
					// Chooses and pings a server, leaving its address in AppConfig.apiKey, or an
					// empty key when none answered; the empty-key check below then ends the run.
					updateActiveServer(pref);
				}
				catch (Exception e1)
				{
					String error = String.format(getString(R.string.error_message__open_servers_list), e1.getMessage());
					LogHelper.logError(error, e1);
					return ;
				}

				Vector<Order2> allOrders = new Vector<Order2>();
				try
				{
					//стандартный запрос о списке заказов
					if (StringUtils.isEmpty(AppConfig.apiKey)) return ;
					String params = RequestUtils.buildDefaultParams();
					String savedevents = CryptoUtils.getInstance().encrypt(params, AppConfig.cryptoKey, AppConfig.cryptoIv);
					String data = HttpClient.post(true, UrlBuilder.ordersListUrl(AppConfig.apiKey), savedevents);
					OrderHistory ordersResponse = OrderHistory.create(CryptoUtils.getInstance().decrypt(data, AppConfig.cryptoKey, AppConfig.cryptoIv));
					Vector<Order> orders = ordersResponse.getOrders();
					
					// In test mode orders may belong to different servers, so their organisations'
					// settings are fetched first.
					if (AppConfig.testMode)
					{
						registerOrders(orders);
					}
					if (orders != null && orders.size() > 0)
					{
						OrderKey id;
						String serverAddress;
						Map<String,String> serverRequests = new HashMap<String,String>();

						//разбираем требуемые заказы, отсортировав по серверам в словарь
						for (int i = 0; i < orders.size(); i++)
						{
							id = orders.get(i).getIdent();
							serverAddress = AppConfig.apiKey;
							// In test mode, orders with no cached instance are dropped; otherwise
							// every order goes to apiKey.
							if (AppConfig.testMode)
							{
								CachedInstance cache = InstanceCache.getInstance().loadInstance(id, null);
								if (cache == null)
								{
									continue;
								}
									
								serverAddress = cache.title;
							}
							// Ids for one server are joined with commas, e.g. orders 5 and 7 give
							// '5,7', so each server gets a single order_id request.
							if (!serverRequests.containsKey(serverAddress))
							{
								serverRequests.put(serverAddress, id.id + "");
							}
							else
							{
								String value = serverRequests.get(serverAddress);
								value += "," + id.id;
								serverRequests.put(serverAddress, value);
							}
						}

						for (String server : serverRequests.keySet())
						{
							params = RequestUtils.buildDefaultParams();
							String value = serverRequests.get(server);
							params = params + "\norder_id=" + value;

							savedevents = CryptoUtils.getInstance().encrypt(params, AppConfig.cryptoKey, AppConfig.cryptoIv);
							data = HttpClient.post(true, UrlBuilder.getOrderInfoUrl(server), savedevents);
							ActiveOrders activeOrders = ActiveOrders.create(CryptoUtils.getInstance().decrypt(data, AppConfig.cryptoKey, AppConfig.cryptoIv));
							
							// The details returned by all servers are merged into allOrders.
							Vector<Order2> orderList = activeOrders.getOrders();
							if (orderList != null && orderList.size() > 0)
							{
								for (Order2 order : orderList)
								{
									allOrders.add(order);
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					// Any failure in this phase ends the run before notifications, news and
					// interval changes, leaving the saved state untouched.
					LogHelper.logException(ex);
					return ;
				}

				// Holds the entries saved by earlier runs; the rebuilt string is saved only if
				// order details came back.
				String notifiedOrders = pref.getString("orders_notification_numbers", "");

				// removeOrders starts as one notice per cached order, holding its stored state
				// code and hash; it becomes the tracked set that is compared, updated and pruned.
				Vector<Order> orders = OrderCache.getInstance().getOrders(true);
				Vector<OrderNotice> removeOrders = new Vector<OrderNotice>();
				if (orders != null)
				{
					for (Order o : orders)
					{
						removeOrders.add(new OrderNotice(o.getIdent(), OrderNotifier.toCode(o.getState()), o.hash));
					}
				}

				// When no order details came back, this block is skipped: nothing is pruned or
				// saved, and cached notices still count as open orders below.
				if (allOrders != null && allOrders.size() > 0)
				{
					StringBuilder sbWaitingOrders = new StringBuilder();
					StringBuilder sbCrewOrders = new StringBuilder();
					//сверяем заказы в настройках с заказами пришедшими в системе
					for (Order2 order : allOrders)
					{
						// Unchanged orders raise no notification and leave the cache and entries
						// as they are.
						boolean changed = isChangedOrder(removeOrders, order);
						if (changed)
						{
							try
							{
								// The switch below uses the state read before the cache and list
								// updates.
								OrderState savedState = order.state;
								// A new order gets a notice, an appended 'key;sms;call#' entry and
								// a cache insert. A known order has every matching notice updated,
								// its cache row updated and its entry rewritten in place.
								if (isNewOrder(removeOrders, order))
								{
									removeOrders.add(new OrderNotice(order.getIdent(), OrderNotifier.toCode(order.state), order.hash));
									notifiedOrders += String.format("%s;%s;%s#", new Object[] { order.getIdent().toString(), order.smsNotify, order.callNotify });
									OrderCache.getInstance().insertOrder(order);
								}
								else
								{
									for (int i = 0; i < removeOrders.size(); i++)
									{
										if (removeOrders.elementAt(i).ident.matches(order.getIdent()))
										{
											//обновляем состояние
											OrderNotice n = removeOrders.elementAt(i);
											n.state = OrderNotifier.toCode(order.state);
											n.revision = order.hash;
										}
									}
									
									OrderCache.getInstance().updateOrder(order);
									
									//заменить запись в списке уведомленных заказов
									notifiedOrders = replaceOrderEntry(notifiedOrders, order.getIdent(), String.format("%s;%s;%s#", new Object[] { order.getIdent().toString(), order.smsNotify, order.callNotify }));
								}

								// Unfinished orders notify by state: Wait and Leave show crew
								// notices, Canceled and Complited show their own, and Created,
								// Running and Stop clear the notification whose id is the order
								// id.
								if (!order.isFinished())
								{
									switch (savedState)
									{
										case Wait:
											OrderNotifier.showCrewWaitingNotification(this, notificationManager, order.getIdent(), order.getCrew());
											break;
										case Leave:
											OrderNotifier.showCrewLeftNotification(this, notificationManager, order.getIdent(), order.getCrew());
											break;
										case Created:
											notificationManager.cancel(order.getIdent().id);
											break;
										case Canceled:
											OrderNotifier.showCanceledNotification(this, notificationManager, order.getIdent());
											break;
										case Running:
											notificationManager.cancel(order.getIdent().id);
											break;
										case Stop:
											notificationManager.cancel(order.getIdent().id);
											break;
										case Complited:
											OrderNotifier.showCompletedNotification(this, notificationManager, order);
											break;
									}
								}
								else
								{
									//отработанные заказы
									OrderNotifier.showCompletedNotification(this, notificationManager, order);
								}
							}
							finally
							{
								// Runs even if a notification call throws, so the notice still
								// holds the latest state and hash.
								updateEntry(removeOrders, order);
							}
						}
					}

					// из списка сохраненных состояний заказов удаляем все
					// закрытые, сохраняем список активных заказов приложения
					for (int i = removeOrders.size() - 1; i >= 0; i--)
					{
						// Walking backwards keeps removals from skipping elements. A notice whose
						// order no longer came back is dropped, its entry removed, its cached
						// order deleted and its notification cancelled.
						OrderNotice notice = removeOrders.elementAt(i);
						boolean find = false;
						for (Order2 o : allOrders)
						{
							if (o.getIdent().matches(notice.ident))
							{
								find = true;
								break ;
							}
						}
						if (!find)
						{
							removeOrders.removeElement(notice);

							//удаляем запись об уведомлении
							notifiedOrders = replaceOrderEntry(notifiedOrders, notice.ident, "");
							//удалюяем данные о заказе из списка
							OrderCache.getInstance().deleteOrder(notice.ident);
							notificationManager.cancel(notice.ident.id);
						}
					}

					// commit writes synchronously, so the list is stored before the news step
					// starts.
					pref.edit().putString("orders_notification_numbers", notifiedOrders).commit();
				}

				NewsStorage.getInstance().open(this);
				
				// Locally known message idents are sent as msg_idents, joined with ';'.
				Vector<OrderKey> maxIdents = NewsStorage.getInstance().getMaxIdents();
				StringBuilder paramBuider = new StringBuilder();
				
				paramBuider.append("msg_idents=");
				if(maxIdents != null)
				{
				    boolean addSep = false;
				    for(OrderKey ident: maxIdents)
				    {
				        addSep = StringUtils.appendWithSeparator(paramBuider, ident.toString(), ";", addSep);
				    }
				}
				
				String params = RequestUtils.buildDefaultParams();
				params += paramBuider.toString();
				
				String requestParams = CryptoUtils.getInstance().encrypt(params, AppConfig.cryptoKey, AppConfig.cryptoIv);
				String response = HttpClient.post(false, UrlBuilder.pushMsgUrl(AppConfig.apiKey), requestParams);
				String decryptData = CryptoUtils.getInstance().decrypt(response, AppConfig.cryptoKey, AppConfig.cryptoIv);
				
				MessagesResponse messageResponse = MessagesResponse.of(decryptData);
				if (!messageResponse.isFailed())
				{
					Vector<NewsItem> news = messageResponse.getMessages();
					
					if (news != null && news.size() > 0)
					{
						//сохраняем в кеш, показываем уведомления
						NewsStorage.getInstance().saveNews(news);

						// Tapping a news notification opens MainActivityOsmNew as a single-top
						// launcher start; each item allowed for push is shown under its own id.
						Intent i = new Intent(this, MainActivityOsmNew.class);
						i.addCategory("android.intent.category.LAUNCHER");
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.setAction(Intent.ACTION_MAIN);

						for (NewsItem newsItem : news)
						{
							if (newsItem.isAllowPush())
							{
								NotificationHelper.showNotification(this, notificationManager, i, (int)newsItem.getId(), R.layout.notification_for_order, R.id.tvTitle, R.id.tvComment, newsItem.getTitle(), newsItem.getContent(), true, false);
							}
						}
					}
				}
				
				// устанавливаем таймер мониторинга по признаку - есть открытые заказы, ваш интервал, нет заказов ваш интервал
				int interval = BackgroundMonitor.intervalSec;
				// Open orders are judged by the tracked notices left after pruning.
				boolean activeOrders = removeOrders.size() > 0;
				if (activeOrders)
				{
					// With open orders the period drops to 15 seconds; e.g. a saved 900 becomes 15
					// and the alarm is re-armed, while later runs with 15 already saved leave the
					// alarm alone.
					interval = 15;
					if (pref.getInt("background_monitoring_interval_sec", BackgroundMonitor.intervalSec) > interval)
					{
						pref.edit().putInt("background_monitoring_interval_sec", interval).commit();
						new BackgroundMonitor().startAlarm(this, interval);
					}
				}
				else if (pref.getInt("background_monitoring_interval_sec", BackgroundMonitor.intervalSec) <= 15)
				{
					// With no open orders, a saved period of 15 or less is reset to the default
					// 900 seconds and re-armed; startAlarm does nothing when order notifications
					// are off.
					pref.edit().putInt("background_monitoring_interval_sec", BackgroundMonitor.intervalSec).commit();
					new BackgroundMonitor().startAlarm(this, interval);
				}
			}
			finally
			{
				// Stops the HTTP client on every exit path, including the early returns above;
				// updateActiveServer restarts it on the next run.
				HttpClient.stop();
			}
		}
		catch(Exception ex)
		{
			LogHelper.logException(ex);
		}
	}

	/// <summary>
	/// Хранимая версия отслеживаемого заказа
	/// </summary>
	static class OrderNotice
	{
		// Константа типа записи
		final int type = 1;
		/**
		 * Starts as OrderKey.EMPTY, for which toString returns an empty string.
		 */
		public OrderKey ident = OrderKey.EMPTY;
		public long state = 0;
		public long revision = 0;

		public OrderNotice()
		{
		}

		public OrderNotice(OrderKey ident, int state, long revision)
		{
			this.ident = ident;
			this.state = state;
			this.revision = revision;
		}

		@Override
		public String toString()
		{
			if (OrderKey.isEmpty(ident))
			{
				return "";
			}

			// Serialized as 'type;key;revision;state'; e.g. revision 42 and state 3 give '1;' +
			// key + ';42;3'.
			return String.format("%d;%s;%d;%d", type, ident.toString(), revision, state);
		}
	}
}
