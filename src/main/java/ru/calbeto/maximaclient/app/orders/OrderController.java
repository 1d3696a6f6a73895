/*
 * Keeps one shared controller that holds the current CachedInstance and reports changes to a
 * single registered listener. setMode stores the new point, drops the held data and calls
 * onFailed. setData stores the data and forwards it through onDataChanged. setListener has to run
 * before setMode or setData, since both call the listener directly. getCurrentData ignores the
 * held data: in test mode it looks up an instance for the create-order process, and otherwise it
 * builds one through AppConfig.
 */
package ru.calbeto.maximaclient.app.orders;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

public class OrderController {
    /**
     * Created lazily by the synchronized getInstance, so all callers share one object.
     */
    static volatile OrderController instance;
    public int counter = 0;
    Vector<AddressItem> cachedItems = new Vector<>();
    Listener listener;
    private CachedInstance data;
    GeoPoint2 mode = GeoPoint2.ZERO;

    private OrderController() {

    }

    public static synchronized OrderController getInstance() {
        if (instance == null) {
            instance = new OrderController();
        }

        return instance;
    }

    public void setMode(GeoPoint2 aMode) {
        mode = aMode;
        if (data != null) {
            data = null;
        }

        listener.onFailed(aMode);
    }

    public void setData(CachedInstance aData) {
        data = aData;
        listener.onDataChanged(aData);
    }

    /**
     * Replaces any earlier listener; only one is notified at a time.
     */
    public void setListener(Listener aListener) {
        listener = aListener;
    }

    public CachedInstance getCurrentData() {
        // In test mode, data is fetched only for a from-address of the create-order process whose
        // point fails GeoPoint2.isEmpty; every other case returns null.
        if (AppConfig.testMode) {
            CreateOrderProcess process = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
            if (process != null) {
                AddressItem item = process.getFromAddress();
                if (item != null && !GeoPoint2.isEmpty(item.getPoint())) {
                    return MaximaServiceWrapper.getInstance().findNearestInstance(item.getPoint());
                }
            }
            return null;
        } else {
            return AppConfig.buildRouteInfo();
        }
    }

    public interface Listener {
        void onFailed(GeoPoint2 mode);

        void onDataChanged(CachedInstance route);
    }
}
