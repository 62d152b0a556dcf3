// Plain stand-in for a kotlinx.coroutines internal state holder under its obfuscated name.
package T2;

public class b_2 {
}
