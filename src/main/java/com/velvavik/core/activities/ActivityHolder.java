/*
 * Empty final class with no fields or methods, so it holds no state.
 */
package com.velvavik.core.activities;

public final class ActivityHolder {



}
