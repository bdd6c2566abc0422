/*
 * Raw Comparator that casts both arguments to OldVersion and lets
 * LoadOldVersionsTask.compareVersions decide their order; other element types throw
 * ClassCastException.
 */
package com.velvavik.activities;

import com.velvavik.models.OldVersion;

import java.util.Comparator;

public final class OldVersionComparator implements Comparator {

    public static final OldVersionComparator INSTANCE = new OldVersionComparator();

    private OldVersionComparator() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        return LoadOldVersionsTask.compareVersions((OldVersion) o1, (OldVersion) o2);
    }
}
