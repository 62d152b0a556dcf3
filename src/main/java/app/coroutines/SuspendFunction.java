/*
 * Single call taking one argument and a continuation, returning an Object.
 */
package app.coroutines;

public interface SuspendFunction {
    Object invoke(Object arg, z2.d_2 continuation);
}
