// Stand-in for firebase-messaging's com.google.firebase.messaging.FirebaseMessagingService (FCM hands pushes over
// through Google Play services, absent under Robolectric). The host's part starts the service with an intent:
// action "com.google.firebase.MESSAGING_EVENT" with the message's data as string extras calls onMessageReceived;
// action "com.google.firebase.messaging.NEW_TOKEN" with extra "token" calls onNewToken. Both run on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
        // The library's default ignores data messages; the app overrides this.
    }

    public void onNewToken(String token) {
        // The library's default ignores new tokens; the app overrides this.
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The library runs these callbacks on a background thread; this stub calls them on the
        // main thread, so long work in them blocks the UI.
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
