// Stands in for RxJava 3's Functions constants (obfuscated k2.b_2)
package k2;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.functions.Functions;

public final class b_2 {
    /** EMPTY_ACTION */
    public static final O0.D c = new O0.D(0);
    /** EMPTY_CONSUMER */
    public static final O0.E_2 d = new O0.E_2(Functions.emptyConsumer());
    /** ON_ERROR_MISSING */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final O0.E_2 e = new O0.E_2((Consumer) Functions.ON_ERROR_MISSING);
}
