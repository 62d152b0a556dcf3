// Plain stand-in for OkHttp's RealConnection under its obfuscated name: c_2 is the raw socket.
package d3;

import java.net.Socket;

public class j_2 {

    public Socket c_2;
}
