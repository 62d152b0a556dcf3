// Plain stand-in for OkHttp's RealCall under its obfuscated name: y = canceled, z = the exchange,
// A = the connection to cancel.
package d3;

public class h_2 {

    public volatile boolean y;
    public volatile d_2 z;
    public volatile j_2 A;
}
