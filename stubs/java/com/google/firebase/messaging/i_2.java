// Stand-in for two Firebase Cloud Messaging classes R8 merged under one name: RequestDeduplicator (b,
// the pending requests by key) and FcmBroadcastProcessor (b(intent) hands the intent to the app's
// messaging service).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

import collection.KeyedMap;

public class i_2 {

    public final KeyedMap<String, Object> b = new KeyedMap<>();
    private final Context context;

    public i_2(Context context) {
        this.context = context;
    }

    public void b(Intent intent) {
        context.startService(intent.setPackage(context.getPackageName()));
    }
}
