/*
 * Forwards each call unchanged to popups.LogUtils or logging.LogUtils and returns their result, so
 * callers reach both helpers through one class.
 */
package Logger;

import de.elbetec.gg.ui.sideMenu.Navigator;

/**
 * popups.LogUtils and logging.LogUtils under the name SingleChatView uses.
 */
public class LogUtils {

    public static void showErrorPopUp(String key, String title, Navigator navigator) {
        popups.LogUtils.showError(key, title, navigator);
    }

    public static void appendDate(String pattern, StringBuilder builder, String suffix) {
        logging.LogUtils.appendDate(pattern, builder, suffix);
    }

    public static String appendAndBuild(StringBuilder builder, long id, String suffix) {
        return logging.LogUtils.appendAndBuild(builder, id, suffix);
    }
}
