// Plain stand-in for the owner of a suspend function (kotlinx.coroutines internals): a suspend
// function itself.
package app.coroutines;

public interface MutableState extends SuspendFunction {
}
