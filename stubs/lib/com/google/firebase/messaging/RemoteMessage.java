// Stand-in for firebase-messaging's com.google.firebase.messaging.RemoteMessage (FCM delivers pushes through
// Google Play services, absent under Robolectric): a push message whose data are the string extras of the
// delivered bundle. The host's part (whoever plays FCM, e.g. a test) builds one with the Builder, or hands the
// bundle to FirebaseMessagingService in an intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** The message's data payload: every string entry except FCM's own keys (google.*, gcm.*, from, collapse_key, message_type). */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> d = new LinkedHashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
                        || key.equals("from") || key.equals("collapse_key") || key.equals("message_type")) continue;
                d.put(key, (String) value);
            }
            data = Collections.unmodifiableMap(d);
        }
        return data;
    }

    /** Builds a message for the host's part to deliver, addressed to the given sender/topic. */
    public static final class Builder {
        private final Bundle bundle = new Bundle();

        /**
         * An empty or null recipient is stored as given here, whereas the library's Builder
         * rejects it with an IllegalArgumentException.
         */
        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(bundle);
        }
    }
}
