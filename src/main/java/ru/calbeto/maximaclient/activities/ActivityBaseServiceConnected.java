/*
 * Extends ActivityBase so that each screen starts and binds MaximaClientService and receives its
 * events through the inherited handler. onCreate registers that handler with the
 * MaximaServiceWrapper singleton and reports the screen class through startScreen. onPostCreate
 * starts the service and then binds to it. onServiceConnected takes the service from its
 * LocalBinder, registers the handler again, flushes the wrapper, sets connected and calls the
 * onServiceReady hook. onDestroy hands the handler to the service and unbinds only if the bind
 * succeeded.
 */
package ru.calbeto.maximaclient.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.logging.LogHelper;

public abstract class ActivityBaseServiceConnected extends ActivityBase implements ServiceConnection {

    protected boolean connected = false;
    /**
     * Связь с сервисом через Bind
     */
    protected Intent serviceIntent;
    /**
     * Указатель на сервис приложения
     */
    protected MaximaClientService service;

    boolean bound = false;

    @Override
    protected void finishActivity() {
        // The wrapper singleton is reset before the activity finishes, so its state does not carry
        // over to the next screen.
        MaximaServiceWrapper.getInstance().reset();
        super.finishActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is built here because onPostCreate needs it to start and bind the service,
        // and it must exist before that call.
        serviceIntent = new Intent(this, MaximaClientService.class);

        // Изначально установить только обработчик событий.
        MaximaServiceWrapper.getInstance().registerHandler(handler, true);

        // Запуск текущей формы в сервисе
        MaximaServiceWrapper.getInstance().startScreen(this.getClass(), null);
    }

    @Override
    protected void onDestroy() {

        // The service is known only after onServiceConnected, so it can still be null when the
        // screen is destroyed before the connection.
        if (service != null) service.handleCommentsResult(handler);
        // Unbinding happens only when bindService returned true; otherwise no binding exists to
        // release.
        if (bound) unbindService(this);

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        startService(serviceIntent);

        // Подключение будет осуществляться после загрузки формы
        try {

            // Flags 0 means no BIND_AUTO_CREATE, so this bind only connects to a running service
            // instance; that is why startService runs first. The result is stored in bound and
            // later used by onDestroy.
            bound = bindService(serviceIntent, this, 0);

        } catch (Exception e) {
            LogHelper.logError("Ошибка при подключении к сервису", e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {

        LogHelper.logDebugIfAllowed("onServiceConnected " + this);
        // The cast expects the service's LocalBinder, meaning a service that runs in the same
        // process.
        service = ((MaximaClientService.LocalBinder) iBinder).getService();

        // Теперь мы подключены к сервису - нужно получать данные и производить их отрисовку внутри формы
        MaximaServiceWrapper.getInstance().registerHandler(handler, true);
        // Registering again and then flushing lets the handler receive what the wrapper collected
        // before the connection existed.
        MaximaServiceWrapper.getInstance().flush();

        connected = true;
        AppConfig.setVisible(true);

        onServiceReady();
    }

    protected void onServiceReady() {
        // Override
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

        LogHelper.logDebugIfAllowed("onServiceDisconnected " + this);
        // The service handle is kept; only connected is cleared, after the handler has been handed
        // to the service.
        service.handleCommentsResult(this.handler);

        connected = false;
    }
}
