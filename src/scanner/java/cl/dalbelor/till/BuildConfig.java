package cl.dalbelor.till;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cl.dalbelor.scanner";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "scanner";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean ALLOW_LOCAL_ORIGIN = false;
  public static final String DALBELOR_ORIGIN = "https://pos.tillco.example";
  public static final String UPDATE_CHANNEL = "production";
  public static final String UPDATE_MANIFEST_URL = "https://www.shop.example/downloads/updates/production/android-scanner.json";
  public static final String UPDATE_PRODUCT = "android-scanner";
  public static final boolean SCANNER = true;
}
