// Plain stand-in for a flow (kotlinx.coroutines internals): run(collector, continuation) collects it.
package app.coroutines;

public interface FlowSource extends SuspendAction {
}
