package logging;

import android.util.Log;

import java.util.Date;

import de.elbetec.gg.common.services.LogService;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.utils.DateHelper;

/**
 * The app's log-line helpers; M.a_2 and Logger.LogUtils hand on to these.
 */
public class LogUtils {

    /**
     * Sends one log line, e.g. "20240305143000;cp;ss;", to the log service.
     */
    public static void log(String line, LogService logService) {
        // The line becomes the parcel's payload.
        logService.send(new RxParcel(line));
    }

    /**
     * Appends the current time in pattern, then suffix.
     */
    public static void appendDate(String pattern, StringBuilder builder, String suffix) {
        // DateHelper.format defaults to UTC, so the stamp does not follow the device zone.
        builder.append(DateHelper.format(new Date(), pattern)).append(suffix);
    }

    public static void appendTimestamp(String pattern, StringBuilder builder, String suffix) {
        // Identical to appendDate.
        appendDate(pattern, builder, suffix);
    }

    public static String appendAndBuild(StringBuilder builder, long id, String suffix) {
        // The caller's builder is changed as well as read.
        return builder.append(id).append(suffix).toString();
    }

    public static void logDebug(StringBuilder builder, String text, String tag) {
        // The text stays appended to the caller's builder after logging.
        Log.d(tag, builder.append(text).toString());
    }
}
