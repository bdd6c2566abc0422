/*
 * Shared, stateless comparator that casts both arguments to App and orders them with
 * Updates.compareByName; a non-App argument throws ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

public final class UpdatesNameComparator
implements Comparator {
    public static final UpdatesNameComparator INSTANCE = new UpdatesNameComparator();

    private UpdatesNameComparator() {
    }

    @Override
    public final int compare(Object object, Object object2) {
        return Updates.compareByName((App)object, (App)object2);
    }
}
