// Stand-in for SoLoader's NativeLoader (com.facebook.soloader.nativeloader.NativeLoader) under its
// obfuscated name: i(delegate) = initIfUninitialized keeps the first delegate it is given.
package b0;

public class a_2 {

    private static Object delegate;

    public static synchronized void i(Object loaderDelegate) {
        if (delegate == null) {
            delegate = loaderDelegate;
        }
    }
}
