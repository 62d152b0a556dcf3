// Plain stand-in for a kotlinx.coroutines channel type under its obfuscated name.
package P2;

public class T_2 {
}
