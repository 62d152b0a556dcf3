// Stands in for RxJava 3's Functions constants under an invented name
package events;

import functions.CompletionAction;
import functions.ValueConsumer;

import io.reactivex.rxjava3.internal.functions.Functions;

public final class ClickEvents {
    public static final ValueConsumer<Throwable> DEFAULT_ON_ERROR = Functions.ON_ERROR_MISSING::accept;
    public static final ValueConsumer<Throwable> ON_ERROR = Functions.ON_ERROR_MISSING::accept;
    public static final ValueConsumer<Object> EMPTY_CONSUMER = Functions.emptyConsumer()::accept;
    public static final CompletionAction EMPTY_ACTION = Functions.EMPTY_ACTION::run;
}
