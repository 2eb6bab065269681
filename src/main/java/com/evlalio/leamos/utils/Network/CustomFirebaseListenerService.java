package com.evlalio.leamos.utils.Network;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evlalio.leamos.utils.Device;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.SessionManager;

/**
 * Service used to listen when a token has been created or if the device receives any notification.
 */
public class CustomFirebaseListenerService extends FirebaseMessagingService {


    /**
     * The token is stored before registering the device, and pending events are sent only after
     * that.
     */
    @Override
    public void onNewToken(String token) {
        SessionManager.Companion.getShared().setPushToken(token);
        Device.registerDevice(this, token);
        EventsManager.sendPendingEvents(this);
    }

    /**
     * Incoming messages are ignored here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }


    /**
     * Requests the current instance token, stores it in the session and registers the device with it.
     *
     * @param context used to register the device and send pending events
     */
    public static void forceRefresh(Context context) {
        // A failure is only logged, with no retry. On success the steps match onNewToken.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w("", "getInstanceId failed", task.getException());
                        return;
                    }

                    // A successful task with no result is skipped.
                    if (task.getResult() != null) {
                        String token = task.getResult().getToken();
                        SessionManager.Companion.getShared().setPushToken(token);
                        Device.registerDevice(context, token);
                        EventsManager.sendPendingEvents(context);
                    }

                });
    }
}
