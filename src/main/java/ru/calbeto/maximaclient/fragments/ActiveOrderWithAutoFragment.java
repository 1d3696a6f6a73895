/*
 * Shows the active order once a car has been assigned: the driver's name, the car details, the
 * arrival time, call and cancel controls, and the map markers. State comes in through onMessage,
 * which BaseFragment.dispatchMessage calls only while the fragment is attached. Message codes are
 * routed to updateOrderState, applyOrder, the driver-arrived dialog, a call-button refresh or the
 * cancel-reason list. Map changes go out as OrderMessage, OrderPositionMessage and OrdersMessage
 * through MaximaServiceWrapper's postMessage. The main workflow process is looked up lazily and
 * cached, and mapOffset is computed once on a pre-draw and then reused by applyOrder and
 * getPosition. onCreateView must run first, because it assigns the views and the inflater that the
 * other methods use.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.LabeledPlace;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.fragments.options.OrderStep;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WorkflowProcess;
import ru.calbeto.maximaclient.messages.AccountInfoMessage;
import ru.calbeto.maximaclient.messages.AccountMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.OrderMessage;
import ru.calbeto.maximaclient.messages.OrderPositionMessage;
import ru.calbeto.maximaclient.messages.OrdersMessage;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;
import ru.calbeto.maximaclient.org2947.disp2.R;

/**
 * As an OrderStep this screen is read-only, not optional and never checked, and its position is
 * the vertical map offset.
 */
public class ActiveOrderWithAutoFragment extends BaseFragment implements OrderStep {

    TextView fioView;
    TextView carInfoView;
    TextView carNumView;

    LinearLayout cancelReasonList;

    View cancelOrderView;
    View callButton;
    View carLocationView;
    View driverArrivedBlock;
    View mainButton;
    View mapCover;

    TextView titleView;

    /**
     * Pixel distance from the vertical centre of the fragment root to the vertical centre of the
     * map cover; it stays 0 until the first pre-draw that finds a root view, and offsetComputed
     * keeps it from being computed again.
     */
    int mapOffset = 0;
    boolean offsetComputed = false;

    long lastUpdateTime = 0;
    long lastMessageTime = 0;

    /**
     * Last CarInfo passed to applyOrder; the pre-draw listener reads its position to recentre the
     * map once mapOffset is known.
     */
    CarInfo currentOrder;

    Bitmap cachedBitmap = null;
    View arriveContainer;
    TextView arriveTimeView;

    /**
     * Filled by getWorkflow; applyOrder reads this field directly, so it adds the first-address
     * point only after getWorkflow has been called at least once.
     */
    private MainWorkflowProcess workflow;

    /**
     * Saved in onCreateView; onCancelReasonClick and showCancelReasons inflate with it, so they
     * depend on the view having been created.
     */
    protected LayoutInflater inflater;

    public static ActiveOrderWithAutoFragment newInstance() {
        return new ActiveOrderWithAutoFragment();
    }


    /**
     * Car-location button handler; the view argument is not used, and the call only asks the
     * workflow for a position.
     */
    private void onCarLocationClick(View view) {

        getWorkflow().sendPositionRequest();
    }


    /**
     * Builds a cancelable dialog with the color, mark and plate of ai, and also rebinds the
     * fragment's own driver fields from ai; any Throwable while building is only logged, so a
     * failure shows no dialog.
     */
    private void showDriverArrivedDialog(final CarInfo ai) {

        try {

            final AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
            LayoutInflater li = this.getActivity().getLayoutInflater();
            final View v = li.inflate(R.layout.dialog__active_order__driver_arrived, null);
            bindOrderInfo(ai);

            ((TextView)v.findViewById(R.id.carInfo)).setText(String.format("%s %s", ai.color, ai.mark));
            ((TextView)v.findViewById(R.id.carNum)).setText(ai.carNumber);

            bld.setView(v);

            final AlertDialog dialog = bld.setCancelable(true).create();

            // The left button only closes the dialog; the order state is not touched.
            v.findViewById(R.id.btnLeft).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            try {

                                dialog.dismiss();

                            }
                            catch (Exception e) {

                                ErrorReporter.report(getContext(), e);

                            }

                        }

                    }

            );

            dialog.show();

        }
        catch (Throwable e) {

            LogHelper.logThrowable(e);

        }

    }


    /**
     * A LabeledPlace reason first needs a free-text comment from the user, while any other reason
     * is passed to the workflow at once.
     */
    private void onCancelReasonClick(final Place reason) {

        // Показать диалог с вводом причины отказа (если
        // требуется ввод причины отказа от клиента).
        if (reason instanceof LabeledPlace) {

            // Окно, запрашивающее отмену заказа.
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            View content = inflater.inflate(R.layout.dialog__custom_input, null, false);
            final TextView reasonInput = (TextView)content.findViewById(R.id.reason);
            bld.setView(content);

            bld.setCancelable(true).
                    setPositiveButton(
                            R.string.common_text_ready,

                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which
                                ) {

                                    // The comment must be set on the reason before setCancelReason,
                                    // because the same Place object is what gets sent.
                                    reason.setComment(reasonInput.getText().toString());

                                    getWorkflow().setCancelReason(reason);
                                    dialog.dismiss();

                                }

                            }
                    ).
                    setNegativeButton(
                            R.string.common_text_cancel,

                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which
                                ) {

                                    // Cancelling the input dialog sends no reason and leaves the
                                    // reason's comment as it was.
                                    dialog.dismiss();

                                }

                            }

                    );

            AlertDialog dlg = bld.create();
            dlg.show();
            // Focus is requested after show() so that the input field is the focused view once the
            // dialog is on screen.
            reasonInput.requestFocus();

        }
        else {

            // Прервать обработку заказа клиентом.
            getWorkflow().setCancelReason(reason);

        }

    }


    /**
     * A null carInfo clears the name and hides the car and plate views so that no stale text is
     * shown; a non-null one makes them visible again, e.g. color "white" and mark "Sedan" give
     * "white Sedan".
     */
    private void bindOrderInfo(CarInfo carInfo) {

        if (carInfo != null) {

            setVisibilityOf(carInfoView, View.VISIBLE);
            setVisibilityOf(carNumView, View.VISIBLE);

            fioView.setText(carInfo.driverName);
            carInfoView.setText(String.format("%s %s", carInfo.color, carInfo.mark));
            carNumView.setText(carInfo.carNumber);

        }
        else {

            fioView.setText("");
            setVisibilityOf(carInfoView, View.GONE);
            setVisibilityOf(carNumView, View.GONE);

        }

    }


    /**
     * If the car has a position, the map is recentred on it with the offset, the arrived block is
     * shown, and slot 1 gets the big-car icon; otherwise slot 1 is posted empty with the flag set.
     * The car position and the first address are then collected into one OrdersMessage.
     */
    private void applyOrder(CarInfo carInfo) {

        bindOrderInfo(carInfo);

        // Точки, которые нужно показать на карте.
        final Vector<GeoPoint2> points = new Vector<GeoPoint2>();

        if (!GeoUtils.isMissingPoint(carInfo.position)) {

            // Передать карте позицию автомобиля со смещением центра.
            OrderMessage msg = new OrderMessage(carInfo.position);
            // The map shifts its centre by mapOffset, which is still 0 if the pre-draw listener
            // has not run yet.
            msg.position = mapOffset;
            // Послать сообщение на карту.
            MaximaServiceWrapper.getInstance().postMessage(msg);

            setVisibilityOf(driverArrivedBlock, View.VISIBLE);

            MaximaServiceWrapper.getInstance().postMessage(

                    new OrderPositionMessage(
                            1,
                            carInfo.position,
                            R.drawable.bigcar,
                            false
                    )

            );

            // Collected so the OrdersMessage below covers the car together with the pickup point.
            points.add(carInfo.position);

        }
        else {

            setVisibilityOf(driverArrivedBlock, View.GONE);

            MaximaServiceWrapper.getInstance().postMessage(

                    new OrderPositionMessage(
                            1,
                            null,
                            R.drawable.bigcar,
                            true
                    )

            );

        }

        clearOrderInfo(carInfo);

        // Stored after the map messages so that a later first pre-draw can recentre on this car.
        currentOrder = carInfo;

        // Добавить точку первого адреса активного заказа.
        if (workflow != null) {

            Order order = workflow.getActiveOrder();

            if (order != null) {

                AddressItem point = order.getFirstAddress();

                if (point != null && !GeoPoint2.isEmpty(point.getPoint())) {

                    points.add(point.getPoint());

                }

            }

        }

        // Example: with no car position and a valid first address there is one point; with neither
        // there is none, and no OrdersMessage is posted.
        if (points.size() > 0) {

            MaximaServiceWrapper.getInstance().postMessage(new OrdersMessage(points));

        }

    }


    /**
     * The container is shown even when arriveTime is null, and in that case the text view keeps
     * whatever it held before.
     */
    private void showArriveInfo(final String arriveTime) {

        setVisibilityOf(arriveContainer, View.VISIBLE);

        if (arriveTime != null)
            arriveTimeView.setText(String.format(getString(R.string.active_order__with_driver__arrive_info), arriveTime));

    }


    private void clearOrderInfo(CarInfo carInfo) {

    }


    /**
     * In testMode the button depends on the cached instance for the active order's ident, which
     * must be connected and must allow calls to the driver; otherwise AppConfig.flagR alone
     * decides.
     */
    private void updateCallButton() {

        boolean showR = false;

        if (AppConfig.testMode) {

            CachedInstance inst = MaximaServiceWrapper.getInstance().fetchEntry(getWorkflow().getActiveOrder().getIdent());
            showR = inst != null && inst.isConnected() && inst.getParams().isAllowCallToDriver();

        }
        else {

            if (AppConfig.flagR) {

                showR = true;

            }

        }

        if (showR) {

            callButton.setVisibility(View.VISIBLE);

        }
        else {

            callButton.setVisibility(View.GONE);

        }

    }


    private void onCallClick() {

        getWorkflow().requestDriverCall();

    }


    /**
     * Opens the cancel panel and rebuilds one row per reason from the workflow's current list.
     */
    private void showCancelReasons() {

        cancelOrderView.setVisibility(View.VISIBLE);

        final Vector<Place> cancelReasons = getWorkflow().getCancelReasons();

        // One listener serves all rows: each row's tag is its index into the Vector captured here,
        // and a bad tag or index is only logged.
        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {

                    Place reason = cancelReasons.elementAt((Integer)view.getTag());
                    onCancelReasonClick(reason);

                }
                catch (Exception e) {

                    LogHelper.logException(e);

                }

            }

        };

        // Удалить из списка причин отмены старые строки.
        cancelReasonList.removeAllViews();

        for (int i = 0; i < cancelReasons.size(); i++) {

            Place reason = cancelReasons.elementAt(i);

            // The list is passed as parent only so its layout params apply; attachToRoot is false
            // because the row is added explicitly below.
            View line = inflater.inflate(R.layout.list_item__cancel_order_reason_ex, cancelReasonList, false);
            ((TextView)line.findViewWithTag("text")).setText(reason.getName());
            line.setTag(i);
            line.setOnClickListener(listener);

            cancelReasonList.addView(line);

        }

    }


    /**
     * Each case casts the message to the class it expects, so a mismatched message throws a
     * ClassCastException, which dispatchMessage catches and reports; every code then falls through
     * to super.onMessage for the base handling.
     */
    @Override
    protected void onMessage(final Message2 vmsg) {

        switch (vmsg.code) {

            case 35: {

                updateOrderState();
                break;

            }

            case 34: {

                OrderPositionMessage msg = (OrderPositionMessage)vmsg;

                // Only slot 1, the car marker, drives the car-location button and the arrived
                // block; an empty point hides both.
                if (msg.position == 1) {

                    if (carLocationView != null) carLocationView.setVisibility(GeoPoint2.isEmpty(msg.order) ? View.GONE : View.VISIBLE);
                    setVisibilityOf(driverArrivedBlock, GeoPoint2.isEmpty(msg.order) ? View.GONE : View.VISIBLE);

                }

                break;
            }

            case 33 : {

                applyOrder(((AccountInfoMessage)vmsg).account);
                break;

            }

            case 41: {

                showDriverArrivedDialog(((AccountMessage)vmsg).account);
                break;

            }

            // Both codes refresh the call button.
            case 36:
            case 70: {

                updateCallButton();
                break;

            }

            case 72: {

                showCancelReasons();
                break;

            }

        }

        super.onMessage(vmsg);

    }

    // Обновить экран по состоянию активного заказа и отметить
    // его точки на карте.
    protected void updateOrderState() {

        // With no active order the process is finished and the screen is not updated.
        Order2 order = getWorkflow().getActiveOrder();

        if (order == null) {

            WorkflowController.getInstance().finishProcess(getWorkflow());
            return;

        }

        // Without a crew the previously bound driver info stays on screen.
        if (order.hasCrew()) applyOrder(order.getCrew());

        // Arrival info is shown only in the Leave state and only when there is an arrival time;
        // any other case hides it.
        if (order.getState() == OrderState.Leave && order.hasArriveTime()) {

            showArriveInfo(order.getArriveTime());

        }
        else {

            setVisibilityOf(arriveContainer, View.GONE);

        }

        updateCallButton();

        //  Отметить точки "а" и "б".
        final AddressItem point = order.getFirstAddress();

        // Slot 1001 holds point "a": an invalid coordinate posts it empty with the flag set, and a
        // valid one places the mappointa icon.
        if (GeoUtils.isInvalidCoordinate(point.latitude, point.longitude)) {

            MaximaServiceWrapper.getInstance().postMessage(

                    new OrderPositionMessage(
                            1001,
                            null,
                            0,
                            true
                    )

            );

        }
        else {

            MaximaServiceWrapper.getInstance().postMessage(

                    new OrderPositionMessage(
                            1001,
                            new GeoPoint2(point.latitude, point.longitude),
                            R.drawable.mappointa,
                            false
                    )

            );

        }

        final AddressItem lastPoint = order.getLastAddress();

        // Slot 1002 holds point "b" and is also posted empty when there is no last address at all.
        if (lastPoint == null || GeoUtils.isInvalidCoordinate(lastPoint.latitude, lastPoint.longitude)) {

            MaximaServiceWrapper.getInstance().postMessage(

                    new OrderPositionMessage(
                            1002,
                            null,
                            0,
                            true
                    )

            );

        }
        else {

            MaximaServiceWrapper.getInstance().postMessage(

                    new OrderPositionMessage(
                            1002,
                            new GeoPoint2(lastPoint.latitude, lastPoint.longitude),
                            R.drawable.mappointb,
                            false
                    )

            );

        }

        // Изменить заголовок.
        if (titleView != null) titleView.setText(OrderNotifier.getStateText(getResources(), order.getState(), order.preliminary));

        // Пока заказ выполняется, главная кнопка скрыта.
        if (OrderNotifier.isInProgress(order.getState())) {
            // INVISIBLE, unlike GONE, keeps the button's space, so the layout does not shift while
            // the order runs.
            mainButton.setVisibility(View.INVISIBLE);
        }
        else {
            mainButton.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public String getTitle() {

        return "Текущий заказ: найден авто";

    }





    ///////////////////////////////////////////
    // Реализация интерфейса OrderStep
    ///////////////////////////////////////////

    @Override
    public boolean isOptional() {

        return false;

    }


    @Override
    public boolean isChecked() {

        return false;

    }


    /**
     * The map offset in pixels, which is 0 before the first pre-draw computation.
     */
    @Override
    public int getPosition() {

        return mapOffset;

    }


    @Override
    public boolean isReadOnly() {

        return true;

    }


    // Вызывается из onDetach: убрать с карты точки "а" и "б".
    @Override
    protected void onBeforeDetach() {

        // These are the same slots that updateOrderState fills; the car marker in slot 1 is not
        // cleared here.
        MaximaServiceWrapper.getInstance().postMessage(new OrderPositionMessage(1001, null, 0, true));
        MaximaServiceWrapper.getInstance().postMessage(new OrderPositionMessage(1002, null, 0, true));

        super.onBeforeDetach();

    }





    /**
     * If getProcess yields null, the field stays null and the lookup is repeated on the next call.
     */
    protected final MainWorkflowProcess getWorkflow() {

        if (workflow == null) {

            workflow = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);

        }

        return workflow;

    }

    /**
     * Asks the workflow to cancel the order; any exception is passed to ErrorReporter together
     * with the activity.
     */
    void onMainButtonClick() {

        try {

            getWorkflow().requestCancelOrder();

        }
        catch (Exception e) {

            ErrorReporter.report(getActivity(), e);

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for the cancel-reason rows and the reason dialog, which inflate later.
        this.inflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment__active_order__with_auto_ex, container, false);
        bindNavigationButton(rootView);
        cancelOrderView = rootView.findViewById(R.id.cancel_order);
        // This button inside the cancel panel only hides the panel again.
        setClickListenerById(cancelOrderView, R.id.btnCancel_CancelOrderDlg, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                cancelOrderView.setVisibility(View.GONE);

            }

        });

        cancelReasonList = (LinearLayout)rootView.findViewById(R.id.cancel_order_list);

        arriveContainer = rootView.findViewById(R.id.arriveContainer);
        arriveTimeView = (TextView)rootView.findViewById(R.id.arriveTime);
        setVisibilityOf(arriveContainer, View.GONE);
        mapCover = rootView.findViewById(R.id.map_cover);

        titleView = (TextView)rootView.findViewById(ru.tinkoff.acquiring.sdk.R.id.title);
        callButton = rootView.findViewById(R.id.call);

        if (callButton != null) {

            callButton.setOnClickListener(

                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            onCallClick();

                        }

                    }

            );

        }

        setVisibilityOf(driverArrivedBlock, View.GONE);
        carLocationView = rootView.findViewById(R.id.car_location);

        if (carLocationView != null) {

            carLocationView.setOnClickListener(
                    
                    new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View view) {
                            
                            onCarLocationClick(view);
                            
                        }
                        
                    }
                    
            );

            carLocationView.setVisibility(View.GONE);

        }

        // The locker returns true for every touch, so views behind it in the same area receive no
        // touch events.
        View locker = rootView.findViewById(R.id.map_events_locker);
        locker.setOnTouchListener(

                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        return true;

                    }

                }

        );

        fioView = (TextView)rootView.findViewById(R.id.fio);
        carInfoView = (TextView)rootView.findViewById(R.id.carInfo);
        carNumView = (TextView)rootView.findViewById(R.id.carNum);

        mainButton = rootView.findViewById(R.id.btnMain);

        if (mainButton != null) {

            mainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    onMainButtonClick();

                }

            });

        }


        // On each layout change the map gets half the change in cover height as a centre shift,
        // e.g. a height going from 800 to 600 gives (800-600)/2 = 100; a first layout from zero
        // bounds with height 600 gives -300.
        mapCover.addOnLayoutChangeListener(

                new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        // Сообщить карте новое смещение центра.
                        final OrderMessage msg = new OrderMessage(null);
                        msg.position = (oldBottom - oldTop - (bottom - top)) / 2;
                        // Послать сообщение на карту.
                        MaximaServiceWrapper.getInstance().postMessage(msg);

                    }

                }

        );

        // Runs on every pre-draw but does its work only once; returning true lets drawing
        // continue. Example: root top 0 and height 1000 give vcy 500, cover top 100 and height 400
        // give ccy 300, so mapOffset is 200.
        mapCover.getViewTreeObserver().addOnPreDrawListener(

                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {

                        try {

                            if (!offsetComputed) {

                                View parent = getView();
                                // With no root view yet the flag stays unset, so the next pre-draw
                                // tries again.
                                if (parent == null) return true;

                                // Смещение центра карты относительно центра фрагмента.
                                final int vcy = parent.getTop() + (parent.getHeight() / 2),
                                        cto = mapCover.getTop(),
                                        ht = mapCover.getHeight(),
                                        ccy = cto + ht / 2;

                                mapOffset = vcy - ccy;

                                // With a known car position the map is recentred with the new
                                // offset at once; otherwise the workflow is asked to refresh,
                                // which lets the order state arrive again.
                                if (currentOrder != null && !GeoPoint2.isEmpty(currentOrder.position)) {

                                    OrderMessage msg = new OrderMessage(currentOrder.position);
                                    msg.position = mapOffset;
                                    MaximaServiceWrapper.getInstance().postMessage(msg);

                                }
                                else {

                                    getWorkflow().requestRefresh();

                                }

                                // Set only after the work above succeeds, so an exception leaves
                                // it false and the computation is retried on the next frame.
                                offsetComputed = true;

                            }

                        }
                        catch (Exception e) {

                            LogHelper.logException(e);

                        }

                        return true;

                    }

                }

        );

        // Runs last because it needs every view found above.
        try {

            updateOrderState();

        }
        catch (Exception e) {

            LogHelper.logException(e);

            // If the first update fails, the error is logged and finishProcess is called with a
            // null process rather than the cached workflow.
            WorkflowController.getInstance().finishProcess((WorkflowProcess)null);

        }

        return rootView;

    }
}
