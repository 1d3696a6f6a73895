/*
 * Base activity that owns a message Handler, a subscription to the default SharedPreferences and a
 * set of dialog and toast helpers. onCreate loads the preferences, registers this object for
 * change callbacks and builds the handler; onDestroy marks the activity destroyed and unregisters.
 * Messages posted to the handler go through dispatchMessage, which drops them after destroy or
 * when msg.obj is not a Message2, logs them and passes them to handleMessageObject.
 * handleMessageObject acts on codes 2, 9, 10 and 60 and calls the overridable hooks onDataEvent,
 * onNamedDataEvent and finishActivity. As a LogSink it forwards text to the debug log only when a
 * resource flag allows it.
 */
package ru.calbeto.maximaclient.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.View;
import android.widget.Toast;

import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.IntFormatter;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.ui.PayableActivity;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.logging.LogSink;

/**
 * Базовой Activity, от которой должна быть унаследована каждая Activity приложения.
 */
public abstract class ActivityBase extends PayableActivity implements SharedPreferences.OnSharedPreferenceChangeListener, LogSink {
    /**
     * Обработчик событий контейнера {@link ActivityBase}
     */
    protected Handler handler;
    /**
     * Признак уничтожения Activity
     */
    boolean destroyed = false;

    protected boolean paused = false;

    /**
     * Настройки по умолчанию
     */
    protected SharedPreferences prefs;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Exceptions thrown by a subclass's onPrefChanged are logged and swallowed, so a failing
        // override does not propagate back into the preference change callback.
        try {
            onPrefChanged(key, sharedPreferences);
        } catch (Exception ex) {
            LogHelper.logThrowable(ex);
        }
    }

    @Override
    public void write(String message) {
        try {
            // Text reaches LogHelper.logDebug only when the boolean resource R.bool.isd is true; a
            // failure while reading the resource is logged instead of thrown.
            if (getResources().getBoolean(R.bool.isd)) {
                LogHelper.logDebug(message);
            }
        } catch (Exception e) {
            LogHelper.logThrowable(e);
        }
    }

    /**
     * Действие на изменение настроек приложения
     *
     * @param key   Ключ настройки
     * @param prefs Настройки
     */
    protected void onPrefChanged(String key, SharedPreferences prefs) {

    }

    /**
     * Отображение сигнального окна
     *
     * @param massage Сообщение, которые необходимо вывести
     */
    public void showAlert(final String title, final String massage) {
        try {

            // A dialog cannot be attached to an activity that is destroyed or finishing, so the
            // text goes to ErrorReporter instead and nothing is shown.
            if (destroyed || isFinishing()) {
                ErrorReporter.report(this, massage);
                return;
            }

            Builder alertDialogBuilder = new Builder(this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

            // The title is set only when it is non-null and non-empty; showError passes "", so
            // error dialogs have no title line.
            if (!StringUtils.isNullOrEmpty(title))
                alertDialogBuilder.setTitle(title);

            alertDialogBuilder.setMessage(massage);

            // The only button dismisses the dialog and does nothing else.
            alertDialogBuilder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is reported together with the
            // original text and is not rethrown.
            ErrorReporter.report(this, "Ошибка при показе сообщения (error): " + massage, ex);
        }
    }

    /**
     * Отображение сообщения об ошибке
     */
    public void showError(final String message) {
        showAlert("", message);
    }

    protected void showToastOnUiThread(final String message) {
        // The handler is created in onCreate with the looper of the thread running onCreate (the
        // main thread), so posting to it runs showToast there; calling this before onCreate finds
        // handler still null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            }
        });
    }

    protected void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Отображение сообщения о проблеме
     */
    protected void showWarning(final String message) {
        // There is no destroyed or finishing check here; any exception from show is caught and
        // reported with the text.
        try {
            Builder alertDialogBuilder = new Builder(this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setMessage(message);

            {
                // The single button uses the platform cancel label and only dismisses the dialog.
                alertDialogBuilder.setPositiveButton(this.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception ex) {
            ErrorReporter.report(this, "Ошибка при показе сообщения (warning): " + message, ex);
        }
    }

    /**
     * Отображение информационного сообщения
     */
    protected void showMessageDialog(final String message) {

        try {
            Builder alertDialogBuilder = new Builder(this);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            // The title comes from the R.string.empty resource rather than being left unset.
            alertDialogBuilder.setTitle(this.getString(R.string.empty));
            alertDialogBuilder.setMessage(message);

            {
                alertDialogBuilder.setPositiveButton(this.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception ex) {
            ErrorReporter.report(this, "Ошибка при показе сообщения (message): " + message, ex);
        }

    }

    /**
     * Общая обработка обработка сообщений
     *
     * @param msg Само сообщение
     */
    protected void handleMessageObject(Message2 msg) {

        try {
            // Codes not listed fall through the switch and are ignored.
            switch (msg.code) {
                case 2:
                    // The payload is cast to String; a payload of another type throws
                    // ClassCastException, which the catch below turns into an error dialog.
                    showError((String) msg.payload);
                    break;
                case 9:
                    showToast((String) msg.payload);
                    break;
                case 10:
                    // Code 10 requires the message object itself to be an ErrorMessage; hasError
                    // selects onNamedDataEvent with errorMessage passed as the group argument,
                    // otherwise onDataEvent receives only the payload.
                    ErrorMessage m = (ErrorMessage) msg;

                    if (m.hasError) {
                        onNamedDataEvent(m.requestId, m.errorMessage, m.payload);
                    } else {
                        onDataEvent(m.requestId, m.payload);
                    }

                    // Runs after either hook, so an ApiResponse carrying an extra message shows an
                    // information dialog on both the success and the error path.
                    if (m.payload instanceof ApiResponse) {
                        ApiResponse r = (ApiResponse) m.payload;

                        if (r.isExtraMessagePresent()) {
                            showMessageDialog(r.getExtraMessage());
                        }
                    }

                    break;
                case 60:
                    finishActivity();
                    break;
            }
        } catch (Exception ex) {
            // Exceptions from the handlers above, including the hooks, end up as an error dialog
            // holding the exception text.
            showError("Ошибка при обработке сообщения: " + ex.getMessage());
        }
    }

    /**
     * No-op by default; subclasses override it to receive successful code 10 results.
     */
    protected void onDataEvent(long requestId, Object data) {
        // Override
    }

    protected void onNamedDataEvent(long requestId, String group, Object data) {
        // Override
    }


    /**
     * Действия по завершению Activity
     */
    protected void finishActivity() {
        finish();
    }

    /**
     * Обработчик сообщений
     *
     * @param msg Сообщение
     */
    private void dispatchMessage(Message msg) {
        try {

            // Не обрабатываем ни какие сообщения, если Activity закрывается
            if (destroyed) {
                // Messages still queued when onDestroy ran are dropped here, because onDestroy
                // sets destroyed before the activity goes away.
                return;
            }

            // Null messages and messages whose obj is not a Message2 are ignored silently.
            if (msg == null || !(msg.obj instanceof Message2)) {
                return;
            }

            Message2 msgObj = (Message2) msg.obj;

            // The code is logged through IntFormatter before handling, so each accepted message
            // leaves one info log line.
            LogHelper.logInfo("Recived HandlerMessageObject: " + IntFormatter.format(msgObj.code) + " " + msgObj.toString());

            handleMessageObject(msgObj);

        } catch (Exception e) {
            // Failures are both logged and shown, so they appear in the log and to the user.
            LogHelper.logError("Base: Ошибка при обработке сообщения: " + e.getMessage(), e);
            showError("Base: Ошибка при обработке сообщения: " + e.getMessage());
        }
    }

    /**
     * Изменение видимости Views
     *
     * @param view               -- указатель на View
     * @param visibilityConstant -- View.GONE, View.VISIBLE
     */
    protected void setViewVisibility(View view, int visibilityConstant) {
        // A null view is skipped, so callers can pass the result of findViewById without checking
        // it.
        if (view != null) view.setVisibility(visibilityConstant);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the PreferenceManager variables with default values
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy; while registered, each preference change
        // is routed to onPrefChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Reset on every creation so a new instance starts out accepting messages.
        destroyed = false;

        // The handler built with the no-argument constructor is bound to the current thread's
        // looper, and every message it receives is routed to dispatchMessage.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ActivityBase.this.dispatchMessage(msg);
            }
        };
    }

    @Override
    protected void onDestroy() {

        // Set before unregistering and before super.onDestroy, so messages arriving during
        // teardown are already dropped.
        destroyed = true;
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }
}
