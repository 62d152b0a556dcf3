// Stand-in for datatransport's Logging: debug(tag, format, arg) logs under the runtime's tag prefix.
package log;

import android.util.Log;

public class LogHelper {

    public static void debug(String tag, String format, Object arg) {
        // Logs with no Log.isLoggable check first.
        Log.d("TRuntime." + tag, String.format(format, arg));
    }
}
