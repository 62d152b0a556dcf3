// Stand-in for firebase-common's FirebaseCommonRegistrar: a(value) = safeValue, which makes a value
// usable in a user-agent entry.
package com.google.firebase;

public class FirebaseCommonRegistrar {

    public static String a(String value) {
        return value.replace(' ', '_').replace('/', '_');
    }
}
