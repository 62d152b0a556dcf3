// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (an AAR): a service whose
// subclasses receive messages, deleted-messages notices and new tokens; no push service delivers here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
