/*
 * Holds two custom permission names as string constants inside the nested permission class.
 */
package com.belnovo.oops;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.belnovo.oops.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.belnovo.oops.permission.MAPS_RECEIVE";
  }
}
