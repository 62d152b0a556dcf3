// Stands in for RxJava 3's Functions constants under an invented name
package functions;

import io.reactivex.rxjava3.internal.functions.Functions;

public final class ClickEvents {
    public static final ValueConsumer<Throwable> ON_ERROR = Functions.ON_ERROR_MISSING::accept;
    public static final ValueConsumer<Throwable> DEFAULT_ERROR_HANDLER = ON_ERROR;
    public static final ValueConsumer<Throwable> ERROR_HANDLER = ON_ERROR;
    public static final ValueConsumer<Throwable> errorHandler = ON_ERROR;
    public static final ValueConsumer<Object> EMPTY_CONSUMER = Functions.emptyConsumer()::accept;
    public static final ValueConsumer<Object> NO_OP = EMPTY_CONSUMER;
    public static final ValueConsumer<Object> SKIP = EMPTY_CONSUMER;
    public static final CompletionAction ON_COMPLETE = Functions.EMPTY_ACTION::run;
    public static final CompletionAction EMPTY_ACTION = ON_COMPLETE;
    public static final CompletionAction COMPLETE_ACTION = ON_COMPLETE;
    public static final CompletionAction completeAction = ON_COMPLETE;
    public static final CompletionAction NO_ACTION = ON_COMPLETE;
}
