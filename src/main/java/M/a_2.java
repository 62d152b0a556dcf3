package M;

import de.elbetec.gg.common.services.LogService;

/**
 * Project log helpers parked under this name by the build: logging.LogUtils's members.
 */
public class a_2 {

    /**
     * Each member forwards its arguments, in the same order, to one logging.LogUtils member: n to
     * log, p to appendDate, q to logDebug.
     */
    public static void n(String line, LogService logService) {
        logging.LogUtils.log(line, logService);
    }

    public static void p(String pattern, StringBuilder builder, String suffix) {
        logging.LogUtils.appendDate(pattern, builder, suffix);
    }

    public static void q(StringBuilder builder, String text, String tag) {
        logging.LogUtils.logDebug(builder, text, tag);
    }
}
