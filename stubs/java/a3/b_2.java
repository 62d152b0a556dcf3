// Stand-in for OkHttp's internal Util under its obfuscated name: e = closeQuietly(Socket).
package a3;

import java.net.Socket;

import okhttp3.internal.Util;

public class b_2 {

    public static void e(Socket socket) {
        Util.closeQuietly(socket);
    }
}
