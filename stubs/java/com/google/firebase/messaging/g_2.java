// Stand-in for Firebase Cloud Messaging's EnhancedIntentService under its obfuscated name: a(intent)
// = finishTask.
package com.google.firebase.messaging;

import android.content.Intent;

public interface g_2 {

    void a(Intent intent);
}
