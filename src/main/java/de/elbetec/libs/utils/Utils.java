/*
 * String helpers that treat null or whitespace-only text as empty and return null for it, and
 * otherwise escape ampersands or parse HTML through Android's Html class.
 */
package de.elbetec.libs.utils;

import android.text.Html;
import android.text.Spanned;

public class Utils {

    public static final String TAG = "Utils:";

    public static String escapeAmpersand(String text) {
        if (isEmpty(text))
            return null;
        return text.replace("&", "&amp;");
    }

    public static Spanned htmlToSpanned(String htmlText) {
        if (isEmpty(htmlText))
            return null;
        int mode = Html.FROM_HTML_MODE_COMPACT;
        // HTML parsing collapses raw newlines into whitespace, so each one is turned into a
        // line-break tag first to keep the line breaks.
        return Html.fromHtml(htmlText.replace("\n", "<br/>"), mode);
    }

    public static String htmlToString(String htmlText) {
        if (isEmpty(htmlText))
            return null;
        // Unlike htmlToSpanned, newlines are not converted here, so they collapse in the
        // plain-text result.
        return Html.fromHtml(htmlText).toString();
    }

    public static boolean isEmpty(String text) {
        // Text made only of spaces, such as "  ", counts as empty because it is trimmed first.
        return text == null || text.trim().isEmpty();
    }

}
