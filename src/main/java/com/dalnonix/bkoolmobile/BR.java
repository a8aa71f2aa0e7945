/*
 * Data-binding id table whose single entry, _all, is zero.
 */
package com.dalnonix.bkoolmobile;

public class BR {
  public static final int _all = 0;
}
