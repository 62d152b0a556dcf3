// Stands in for RxJava 3's Functions constants under an invented name
package defaults;

import handlers.CompleteAction;
import handlers.ErrorAction;

import io.reactivex.rxjava3.internal.functions.Functions;

public final class ClickEvents {
    public static final ErrorAction ERROR_ACTION = Functions.ON_ERROR_MISSING::accept;
    public static final CompleteAction COMPLETE_ACTION = Functions.EMPTY_ACTION::run;
}
