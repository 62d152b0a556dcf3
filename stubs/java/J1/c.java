// Plain stand-in for the owner of a suspend function under its obfuscated name: a(arg, continuation)
// runs it.
package J1;

public interface c {

    Object a(Object arg, z2.d_2 continuation);
}
