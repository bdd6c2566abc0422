/*
 * Shared, stateless comparator that casts both arguments to App and orders them with
 * Updates.compareByVersion; a non-App argument throws ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class UpdatesVersionComparator
implements Comparator {
    public static final UpdatesVersionComparator INSTANCE = new UpdatesVersionComparator();

    private UpdatesVersionComparator() {
    }

    @Override
    public final int compare(Object object, Object object2) {
        return Updates.compareByVersion((App)object, (App)object2);
    }
}
