package com.velvavik.activities;

import com.velvavik.models.App;

import java.util.Comparator;

/**
 * Raw Comparator that orders App elements by compareByVersion; any non-App element throws
 * ClassCastException.
 */
public final class UpdatesAppSecondComparator
implements Comparator {
    public static final UpdatesAppSecondComparator INSTANCE = new UpdatesAppSecondComparator();

    private UpdatesAppSecondComparator() {
    }

    @Override
    public final int compare(Object object, Object object2) {
        return Updates.compareByVersion((App)object, (App)object2);
    }
}
