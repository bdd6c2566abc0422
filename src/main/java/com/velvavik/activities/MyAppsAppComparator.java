/*
 * Raw comparator with one shared instance that casts both arguments to App and returns
 * MyApps.compareApps; any non-App element throws ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class MyAppsAppComparator implements Comparator {
    public static final MyAppsAppComparator instance = new MyAppsAppComparator();

    private MyAppsAppComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return MyApps.compareApps((App) obj, (App) obj2);
    }
}
