// Plain stand-in for the owner of a suspend function R8 parked under this name: a(arg, continuation)
// runs it.
package com.google.android.gms.internal.measurement;

public interface P1 {

    Object a(Object arg, z2.d_2 continuation);
}
