/*
 * Static helpers that look up phrases in the Translations singleton, fill numbered placeholders,
 * convert a phrase's HTML to plain text, and reach the current Application without a Context.
 */
package de.elbetec.libs.common;

import android.app.Application;
import android.text.Html;

import de.elbetec.libs.common.translations.Translations;

public class CommonUtils {

    /**
     * Returns the translation string for the given key
     *
     * @param key I18n key
     */
    public static String i18n(String key) {
        return Translations.getInstance().getPhraze(key);
    }

    /**
     * Placeholders are 1-based and every occurrence is replaced: with params {"a","b"}, "#1# of
     * #2#" becomes "a of b".
     */
    public static String i18n(String key, String[] params) {
        String res = i18n(key);
        int i = 1;
        for (String param : params) {
            res = res.replace("#" + i + "#", param);
            i++;
        }
        return res;
    }


    public static boolean hasI18nKey(String key) {
        return Translations.getInstance().hasPhraze(key);
    }

    public static String toIcon(String key) {
        return Html.fromHtml(i18n(key)).toString();
    }

    /**
     * Calls ActivityThread.currentApplication through reflection, and any failure is rethrown
     * unchanged, without being wrapped.
     */
    public static Application getApplicationUsingReflection() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
