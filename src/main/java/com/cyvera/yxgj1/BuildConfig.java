package com.cyvera.yxgj1;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
