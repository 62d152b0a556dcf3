// Stand-in for Firebase Cloud Messaging's Store.Token under its obfuscated name: a is the token;
// a(token, appVersion, timestamp) encodes a token entry as JSON (null if that fails).
package com.google.firebase.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class u_2 {

    public String a;

    public static String a(String token, String appVersion, long timestamp) {
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("appVersion", appVersion);
            json.put("timestamp", timestamp);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
