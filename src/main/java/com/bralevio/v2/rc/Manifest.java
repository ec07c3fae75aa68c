/*
 * Holds the app's custom permission name as a constant string.
 */
package com.bralevio.v2.rc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bralevio.wls_39463805.rc.C2D_MESSAGE";
  }
}
