// Stands in for RxJava 3's ExceptionHelper (obfuscated p2.c)
package p2;

import io.reactivex.rxjava3.internal.util.ExceptionHelper;

public final class c {
    /** wrapOrThrow */
    public static RuntimeException b(Throwable error) {
        return ExceptionHelper.wrapOrThrow(error);
    }
}
