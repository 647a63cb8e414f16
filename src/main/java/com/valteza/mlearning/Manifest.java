/*
 * Permission name strings for the app package: one for push messages and one named mlearning.
 */
package com.valteza.mlearning;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.valteza.mlearning.permission.JPUSH_MESSAGE";//权限类
    public static final String mlearning="com.valteza.mlearning";//权限类
  }
}
