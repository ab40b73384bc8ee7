/*
 * Holds the app's custom permission names as string constants in a nested class.
 */
package com.priroza;

public final class Manifest { 
 public static final class permission {
  public static final String C2D_MESSAGE="com.priroza.permission.C2D_MESSAGE";
  public static final String MAPS_RECEIVE="com.priroza.permission.MAPS_RECEIVE";
 }
}
