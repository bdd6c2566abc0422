/*
 * Raw comparator with one shared instance that casts both arguments to App and returns
 * MyApps.compareAppsForSort; non-App elements throw ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class MyAppsSortComparator implements Comparator {
    public static final MyAppsSortComparator instance = new MyAppsSortComparator();

    private MyAppsSortComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return MyApps.compareAppsForSort((App) obj, (App) obj2);
    }
}
