// Plain stand-in for kotlin.random's AbstractPlatformRandom: the base of the platform's random sources.
package app.compat;

public abstract class CompatProvider {
}
