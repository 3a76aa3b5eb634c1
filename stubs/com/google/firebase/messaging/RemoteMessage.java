// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService): the data of a
// message as the library hands it over, the intent's string extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    /** The key/value pairs the sender put in the message, without the library's own (google., gcm., from...). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The display part of a notification message; the data messages this stand-in delivers have none. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
