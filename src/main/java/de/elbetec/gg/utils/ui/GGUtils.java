/*
 * Static helper that starts a view intent for a URL string, letting the system choose the opening
 * activity.
 */
package de.elbetec.gg.utils.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GGUtils {

    /**
     * Opens url in the browser.
     */
    public static void openWebsite(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
