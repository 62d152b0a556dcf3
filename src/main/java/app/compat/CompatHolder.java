package app.compat;

import legacy.LegacyProxy;
import sdk.BuildInfo;

public abstract class CompatHolder {
  public static final CompatDefaults defaultInstance = new CompatDefaults();

  public static final CompatProvider provider;

  static {
    // The platform provider is used only when the SDK version is known and below 34.
    Integer sdkVersion = BuildInfo.sdkVersion;
    // A null SDK version, or 34 and above, selects LegacyProxy; only a known version below 34 gets
    // the platform provider.
    provider = sdkVersion != null && sdkVersion.intValue() < 34
        ? new PlatformCompatProvider() : new LegacyProxy();
  }
}
