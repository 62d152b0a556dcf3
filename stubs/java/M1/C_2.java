// Plain stand-in for the owner of a suspend function under its obfuscated name: e(arg, continuation)
// runs it.
package M1;

public interface C_2 {

    Object e(Object arg, z2.d_2 continuation);
}
