// Plain stand-in for kotlin.random's PlatformThreadLocalRandom, used from API level 34.
package legacy;

public class LegacyProxy extends app.compat.CompatProvider {
}
