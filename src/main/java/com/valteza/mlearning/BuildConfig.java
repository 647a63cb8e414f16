package com.valteza.mlearning;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
