// Plain stand-in for kotlin.random's FallbackThreadLocalRandom, used below API level 34.
package app.compat;

public class PlatformCompatProvider extends CompatProvider {
}
