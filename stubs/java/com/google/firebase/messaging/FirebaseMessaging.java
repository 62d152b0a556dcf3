// Plain stand-in for Firebase Cloud Messaging's FirebaseMessaging: a is the app, b the context, h the
// app metadata; c(context) gives the token store.
package com.google.firebase.messaging;

import android.content.Context;

import appcore.CoreApp;
import storage.TokenStore;

public class FirebaseMessaging {

    public CoreApp a;
    public Context b;
    public Metadata h;

    /**
     * This makes a new store on every call, unlike Firebase Cloud Messaging, which keeps one
     * shared store.
     */
    public static TokenStore c(Context context) {
        return new TokenStore(context);
    }
}
