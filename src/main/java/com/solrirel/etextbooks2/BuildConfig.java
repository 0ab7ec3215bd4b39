package com.solrirel.etextbooks2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
