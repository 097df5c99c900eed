// Stand-in for firebase-messaging's com.google.firebase.messaging.FirebaseMessaging (FCM tokens come from Google
// Play services, absent under Robolectric): the token is made once on this device (a random UUID) and kept in
// the app's SharedPreferences, so it stays the same until the app's data are cleared.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The app's instance; like Firebase's, it finds the application itself (Firebase does so through its init provider). */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(currentApplication());
        return instance;
    }

    /** This device's token, made and stored on first use. */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                // Making the token here never calls FirebaseMessagingService.onNewToken, which the
                // library calls whenever it makes a new token.
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    private static Context currentApplication() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return app;
        } catch (ReflectiveOperationException ignored) {
            // fall through to the error below
        }
        throw new IllegalStateException("FirebaseMessaging: no application is running in this process");
    }
}
