/*
 * Keeps the stored device push token current: when Firebase issues a new registration token,
 * onTokenRefresh fetches it, logs it and hands it to AppConfig to save under the application
 * context.
 */
package ru.calbeto.maximaclient.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private void saveToken(String token) {
        AppConfig.saveDeviceToken(AppApplication.getContext(), token);
    }

    @Override
    public void onTokenRefresh() {
        // Получаем новый токен
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFirebaseIIDService", "Refreshed token: " + token);
        saveToken(token);
    }
}
