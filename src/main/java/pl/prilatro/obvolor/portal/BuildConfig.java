package pl.prilatro.obvolor.portal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.multimediago";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.0.10";
  public static final boolean RELEASE = true;
  public static final boolean DEV = false;
  public static final boolean FABRIC = false;
  public static final boolean flavorMmGo = true;
}
