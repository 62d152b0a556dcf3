// Plain stand-in for Firebase Cloud Messaging's Metadata: a() gives the app version code.
package com.google.firebase.messaging;

public class Metadata {

    public String appVersionCode;

    public String a() {
        return appVersionCode;
    }
}
