package com.prilevik.tobservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.prilevik.tobservice";
  public static final String BUILD_TYPE = "debug";
  public static final String releaseTime = "2023/07/05-11:53:28";
  public static final String lastCommitId = "0aeb419";
}
