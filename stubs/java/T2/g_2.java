// Plain stand-in for a kotlinx.coroutines internal type under its obfuscated name.
package T2;

public class g_2 {
}
