// Stands in for RxJava 3's Exceptions.throwIfFatal and RxJavaPlugins.onError (obfuscated h3.d_2, merged)
package h3;

import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public final class d_2 {
    public static void p(Throwable error) {
        Exceptions.throwIfFatal(error);
    }

    public static void m(Throwable error) {
        RxJavaPlugins.onError(error);
    }
}
