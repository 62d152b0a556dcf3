// Stand-in for Firebase Cloud Messaging's RemoteMessage: h is the message bundle, k its data payload,
// filled on first use without the reserved keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {

    public final Bundle h;
    public Map<String, String> k;

    public RemoteMessage(Bundle bundle) {
        this.h = bundle;
    }

    public String getFrom() {
        return h.getString("from");
    }

    public Map<String, String> getData() {
        if (k == null) {
            i.b_2<String, String> data = new i.b_2<>();
            for (String key : h.keySet()) {
                Object value = h.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
            k = data;
        }
        return k;
    }
}
