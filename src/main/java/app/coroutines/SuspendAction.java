/*
 * Single call taking a SuspendFunction and a cont argument, returning an Object.
 */
package app.coroutines;

public interface SuspendAction {
    Object run(SuspendFunction transform, z2.d_2 cont);
}
