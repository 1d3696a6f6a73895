/*
 * Builds and posts status notifications for orders, and maps order states to integer codes and
 * display strings. Each show* helper picks a title and a detail text from string resources and
 * passes them to showNotification. showNotification replaces any notification with the order key's
 * id and posts a new one whose tap opens the main activity with the key as an extra. The remaining
 * helpers classify an order as active or in progress, or detect a state change between two
 * snapshots of one order.
 */
package ru.calbeto.maximaclient.app.orders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.log.Logger;

public final class OrderNotifier {

    /**
     * States map to codes 1 to 7 in the order listed. Any other state, such as Unknown, maps to 0.
     * fromCode is the inverse, turning 0 or any code outside 1 to 7 into Unknown.
     */
    public static final int toCode(OrderState state) {
        switch (state) {
            case Created:
                return 1;
            case Leave:
                return 2;
            case Wait:
                return 3;
            case Running:
                return 4;
            case Stop:
                return 5;
            case Complited:
                return 6;
            case Canceled:
                return 7;
        }
        return 0;
    }

    public static String getStateText(Resources resources, OrderState state, boolean preliminar) {
        int res_id;

        // Created returns at once because its text depends on preliminar. The other listed states
        // share the lookup after the switch, and any other state yields an empty string.
        switch (state) {
            case Created:
                res_id = preliminar ? R.string.order_detail_info_is_preliminary : R.string.order_detail_info_orderstate_created;
                return resources.getString(res_id);

            case Leave:
                res_id = R.string.order_detail_info_orderstate_leave;
                break;

            case Wait:
                res_id = R.string.order_detail_info_orderstate_wait;
                break;

            case Running:
                res_id = R.string.order_detail_info_orderstate_running;
                break;

            case Stop:
                res_id = R.string.order_detail_info_orderstate_stop;
                break;

            case Complited:
                res_id = R.string.order_detail_info_orderstate_complited;
                break;

            case Canceled:
                res_id = R.string.order_detail_info_orderstate_canceled;
                break;

            default:
                return "";
        }

        return resources.getString(res_id);
    }

    public static final OrderState fromCode(int code) {
        switch (code) {
            case 1:
                return OrderState.Created;
            case 2:
                return OrderState.Leave;
            case 3:
                return OrderState.Wait;
            case 4:
                return OrderState.Running;
            case 5:
                return OrderState.Stop;
            case 6:
                return OrderState.Complited;
            case 7:
                return OrderState.Canceled;
        }
        return OrderState.Unknown;
    }

    public static void showCanceledNotification(Context context, NotificationManager nowiNotificationManager, OrderKey key) {
        showNotification(context,
                nowiNotificationManager,
                key,
                context.getResources().getString(R.string.notification_order_canceled),
                "");
    }

    /**
     * Every show* method ends here. key.id serves as both the notification id and the
     * PendingIntent request code, so each order has at most one notification and its own pending
     * intent.
     */
    public static void showNotification(Context context, NotificationManager nowiNotificationManager, OrderKey key, String intentSubject, String newState) {
        if (AppConfig.isTablet(context)) {
            Logger.log("Cancel notification: " + key.id);
        }
        // Cancelling first removes the old entry before the new one is posted under the same id.
        // The id is logged only on tablets.
        nowiNotificationManager.cancel(key.id);

        // Open the app when the notification is clicked
        Intent intent = new Intent(context, MainActivityOsmNew.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // With SINGLE_TOP, a main activity already at the top of the stack receives this intent
        // through onNewIntent instead of a new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("EXTRA_PARAM__OPEN_ORDER_INFO", key.toString());

        PendingIntent pendingIntent = PendingIntent.getActivity(context, key.id, intent, 0);
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification_for_order);
        view.setTextViewText(R.id.tvTitle, intentSubject);
        // An empty state leaves the comment view with whatever the layout defines.
        if (!StringUtils.isNullOrEmpty(newState)) {
            view.setTextViewText(R.id.tvComment, newState);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContent(view)
                .setTicker((CharSequence) intentSubject)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(AppConfig.notificationGroupKey)
                .setWhen(System.currentTimeMillis());

        Notification mNotification = mBuilder.build();

        // Sound is added to the built notification's defaults rather than through the builder.
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        nowiNotificationManager.notify(key.id, mNotification);

        if (AppConfig.isTablet(context)) {
            Logger.log("Notify notification: " + key.id);
        }
    }

    /**
     * The detail line formats the car's mark, color and number into the crew info string, in that
     * order. A null carInfo gives an empty detail.
     */
    public static void showCrewLeftNotification(Context context, NotificationManager notificationManager, OrderKey ident, CarInfo carInfo) {
        showNotification(context,
                notificationManager,
                ident,
                context.getResources().getString(R.string.notification_crew_has_left),
                carInfo != null
                        ? String.format(context.getResources().getString(R.string.notification_crew_info), carInfo.mark, carInfo.color, carInfo.carNumber)
                        : "");
    }

    public static void showCompletedNotification(Context context, NotificationManager notificationManager, Order2 order) {
        // For card payments a notice is shown only while the state is not Complited; once
        // Complited, nothing is posted. Otherwise the text includes the fact cost when one is set,
        // and uses the no-cost text when it is empty.
        if (order.isPaidByCard()) {
            if (order.state != OrderState.Complited) {
                showNotification(context,
                        notificationManager,
                        order.getIdent(),
                        context.getResources().getString(R.string.notification_order_complited),
                        context.getResources().getString(R.string.notification_order_complited_info_with_card_payment));
            }
        } else {
            String fact = order.getFact();

            showNotification(context,
                    notificationManager,
                    order.getIdent(),
                    context.getResources().getString(R.string.notification_order_complited),
                    !StringUtils.isNullOrEmpty(fact)
                            ? String.format(context.getResources().getString(R.string.notification_order_complited_info_with_final_cost), fact)
                            : context.getResources().getString(R.string.notification_order_complited_info_without_final_cost));
        }
    }

    /**
     * Complited still counts as active when the order is paid by card and not finished. Canceled,
     * Unknown and any other state do not.
     */
    public static boolean isActive(Order order) {
        OrderState state = order.getState();
        return state == OrderState.Created ||
                state == OrderState.Leave ||
                state == OrderState.Wait ||
                state == OrderState.Running ||
                state == OrderState.Stop ||
                (
                        state == OrderState.Complited &&
                                order.isPaidByCard() &&
                                !order.isFinished()
                );
    }

    /**
     * True only for the same ident with a differing state field.
     */
    public static boolean isStateChanged(Order oldOrder, Order actualOrder) {
        return oldOrder.getIdent().matches(actualOrder.getIdent())
                && oldOrder.state != actualOrder.state;
    }

    /**
     * Uses the same crew detail text as the crew-left notice, under the waiting title.
     */
    public static void showCrewWaitingNotification(Context context, NotificationManager notificationManager, OrderKey ident, CarInfo carInfo) {
        showNotification(context,
                notificationManager,
                ident,
                context.getResources().getString(R.string.notification_crew_wating),
                carInfo != null
                        ? String.format(context.getResources().getString(R.string.notification_crew_info), carInfo.mark, carInfo.color, carInfo.carNumber)
                        : "");
    }

    /**
     * Unlike isActive, Complited always counts here, while Created, Leave and Wait do not.
     */
    public static boolean isInProgress(OrderState orderState) {
        return orderState == OrderState.Running || orderState == OrderState.Stop || orderState == OrderState.Complited;
    }
}
