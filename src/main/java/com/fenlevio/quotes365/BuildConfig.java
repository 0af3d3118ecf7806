package com.fenlevio.quotes365;

/**
 * Build settings that Gradle's prod flavour would generate: this build is prod, debug.
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
}
