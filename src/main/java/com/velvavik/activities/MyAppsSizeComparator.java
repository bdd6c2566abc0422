/*
 * Raw comparator with one shared instance that casts both arguments to App and returns
 * MyApps.compareAppsBySize; non-App elements throw ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class MyAppsSizeComparator implements Comparator {
    public static final MyAppsSizeComparator instance = new MyAppsSizeComparator();

    private MyAppsSizeComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return MyApps.compareAppsBySize((App) obj, (App) obj2);
    }
}
