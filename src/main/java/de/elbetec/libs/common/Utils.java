package de.elbetec.libs.common;

/**
 * The same helpers as CommonUtils under the name some screens import.
 */
public class Utils {

    /**
     * Both methods only forward, so any change in behaviour belongs in CommonUtils.
     */
    public static String i18n(String key) {
        return CommonUtils.i18n(key);
    }

    public static String toIcon(String key) {
        return CommonUtils.toIcon(key);
    }
}
