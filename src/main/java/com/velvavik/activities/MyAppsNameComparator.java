/*
 * Raw comparator with one shared instance that casts both arguments to App and returns
 * MyApps.compareAppsByName; non-App elements throw ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class MyAppsNameComparator implements Comparator {
    public static final MyAppsNameComparator instance = new MyAppsNameComparator();

    private MyAppsNameComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return MyApps.compareAppsByName((App) obj, (App) obj2);
    }
}
