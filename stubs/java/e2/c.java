// Stands in for RxAndroid's AndroidSchedulers (obfuscated e2.c): an RxJava scheduler posting to the main Looper
package e2;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.schedulers.Schedulers;

public final class c {
    private static final o2.e_2 MAIN_THREAD =
            new o2.e_2(Schedulers.from(task -> new Handler(Looper.getMainLooper()).post(task)));

    /** mainThread */
    public static o2.e_2 a() {
        return MAIN_THREAD;
    }
}
