// Plain stand-in for Kotlin's Continuation under its obfuscated name.
package z2;

public interface d_2 {
}
