/*
 * Orders File objects for sorting by passing each pair, with the given MyDownloads, to
 * MyDownloads.compareFilesByDate; an argument that is not a File fails the cast.
 */
package com.velvavik.activities;

import java.io.File;
import java.util.Comparator;

public final class FileDateComparator implements Comparator {

    public final MyDownloads myDownloads;

    public FileDateComparator(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final int compare(Object first, Object second) {
        return MyDownloads.compareFilesByDate(myDownloads, (File) first, (File) second);
    }
}
