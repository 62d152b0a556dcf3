package de.elbetec.gg.home.slides.chat;

import java.io.File;

import de.elbetec.libs.common.CommonUtils;

public class UriUtils {

    /**
     * Absolute path of fileName in the app's files directory.
     */
    public static String getPathToFile(String fileName) {
        File dir = CommonUtils.getApplicationUsingReflection().getApplicationContext().getFilesDir();
        // A fileName containing separators names a file in a subdirectory of the files directory.
        return new File(dir, fileName).getAbsolutePath();
    }
}
