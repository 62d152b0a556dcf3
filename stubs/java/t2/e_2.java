// Stands in for RxJava 3's Schedulers (obfuscated t2.e_2)
package t2;

import io.reactivex.rxjava3.schedulers.Schedulers;

public final class e_2 {
    /** computation */
    public static final o2.e_2 a = new o2.e_2(Schedulers.computation());
    /** io */
    public static final o2.j_2 b = new o2.j_2(Schedulers.io());
}
