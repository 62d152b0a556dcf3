package popups;

import de.elbetec.gg.ui.sideMenu.Navigator;
import de.elbetec.gg.ui.sideMenu.PopUp.PopUp;
import de.elbetec.libs.common.CommonUtils;

/**
 * The app's message pop-up helper; the other LogUtils names hand on to it.
 */
public class LogUtils {

    /**
     * Shows the translation of key in an alert; a null title becomes the translated "error".
     */
    public static void showError(String key, String title, Navigator navigator) {
        // Only the key is translated; a given title is shown as is.
        navigator.showPopUp(PopUp.alert(title != null ? title : CommonUtils.i18n("error"), CommonUtils.i18n(key)));
    }
}
