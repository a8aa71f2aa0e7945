/*
 * Empty class with no members, state or behaviour.
 */
package com.dalnonix.bkoolmobile;

public class DataBindingInfo {
}
