// Stands in for RxJava 3's Functions constants under an invented name
package internal;

import io.reactivex.rxjava3.internal.functions.Functions;

public final class ClickEvents {
    public static final i2.a EMPTY_ACTION = Functions.EMPTY_ACTION::run;
}
