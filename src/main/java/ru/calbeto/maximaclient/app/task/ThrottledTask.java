/*
 * Periodic task that calls the callback once it finds the network available and from then on
 * reports itself finished. getInterval returns 5000, and shouldRun is always true.
 */
package ru.calbeto.maximaclient.app.task;

import android.content.Context;

import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.utils.tasks.PeriodicTask;

public class ThrottledTask implements PeriodicTask{

    boolean running;
    public interface Callback {
        public void onReady();
    }
    Context context;
    Callback callback;
    
    public ThrottledTask(Context context, Callback callback){
        this.callback=callback;
        this.context=context;
        this.running=false;
    }
    @Override
    public int getInterval() {
        return 5000;
    }

    @Override
    public void run2() {
        // callback fires only once the network is reachable
        if(RequestUtils.isNetworkAvailable(context)){
            // Set before onReady, so isFinished already returns true even if the callback throws.
            running=true;
            callback.onReady();
        }
    }

    @Override
    public boolean isFinished() {
        // True only after run2 has found the network available.
        return running;
    }

    @Override
    public boolean shouldRun() {
        return true;
    }
    
}
