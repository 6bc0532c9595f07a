/*
 * Declares permission name strings as compile-time constants, grouped in a nested permission class
 * so other code can reference them by field.
 */
package com.ixvoza.messaging;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.calmetra.wmc.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.ixvoza.messaging.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA = "com.ixvoza.messaging.permission.UA_DATA";
  }
}
