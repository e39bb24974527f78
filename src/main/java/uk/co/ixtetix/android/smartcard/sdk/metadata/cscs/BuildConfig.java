package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "uk.co.ixtetix.android.smartcard.sdk.metadata.cscs";
  @Deprecated
  public static final String APPLICATION_ID = "uk.co.ixtetix.android.smartcard.sdk.metadata.cscs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "2.4.0";
}
