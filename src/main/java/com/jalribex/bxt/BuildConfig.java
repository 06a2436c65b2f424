package com.jalribex.bxt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
