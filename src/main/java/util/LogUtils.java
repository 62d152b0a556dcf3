package util;

import de.elbetec.gg.ui.sideMenu.Navigator;

/**
 * popups.LogUtils under the name this package's callers use.
 */
public class LogUtils {

    public static void showAlert(String key, String title, Navigator navigator) {
        // The title may be null and then becomes the translated "error".
        popups.LogUtils.showError(key, title, navigator);
    }
}
