/*
 * Shared constants: a date pattern with a literal T and Z, the Android permission groups for the
 * camera, reading external storage and posting notifications, the foreground and background state
 * values, and the key type names.
 */
package de.elbetec.gg.utils;

import android.Manifest;

public class GGConstants {
    public static final String jsonFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public enum AppState {
        FOREGROUND, BACKGROUND
    }

    public static final String PHOTO_PERMISSIONS[] = new String[]{
            Manifest.permission.CAMERA};
    public static final String FILE_PERMISSIONS[] = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String NOTIFICATION_PERMISSIONS[] = new String[]{Manifest.permission.POST_NOTIFICATIONS};

    public enum KeyTypes {
        /**
         * Each constant carries its stored name in key, for example userPublic.key is
         * "user_public".
         */
        userPassword("user_password"), userPrivate("user_private"), userPublic("user_public");
        public final String key;


        KeyTypes(String typeName) {
            this.key = typeName;
        }


    }


}
