/*
 * Raw comparator with one shared instance that casts both arguments to App and returns
 * Rollback.compareAppsByName; non-App elements throw ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class RollbackAppComparator implements Comparator {
    public static final RollbackAppComparator instance = new RollbackAppComparator();

    private RollbackAppComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return Rollback.compareAppsByName((App) obj, (App) obj2);
    }
}
