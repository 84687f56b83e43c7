package ru.fenrira;

/**
 * Auto-generated file. 
 * <p>
 * This file is generated on the fly at buildtime in order to inject the following values.
 * This file should not be committed to your VCS.
 */
public final class BuildConfig {
  /** The application ID (i.e. package name) of this app */
  public static final String APPLICATION_ID = "ru.fenrira";
  /** The build type this app was built with */
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  /**
   * The version code of this app as specified in the configuration file (e.g.
   * `build.gradle`)
   */
  public static final int VERSION_CODE = 7;
  /** The version name of this app as specified in the configuration file */
  public static final String VERSION_NAME = "0.4.1";
}
