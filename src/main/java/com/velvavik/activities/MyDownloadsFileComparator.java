/*
 * Raw comparator tied to one MyDownloads instance, so it is not a shared singleton; it casts both
 * arguments to File and returns MyDownloads.compareFiles with that instance. Non-File elements
 * throw ClassCastException.
 */
package com.velvavik.activities;

import java.io.File;
import java.util.Comparator;

public final class MyDownloadsFileComparator implements Comparator {
    public final MyDownloads downloads;

    public MyDownloadsFileComparator(MyDownloads downloads) {
        this.downloads = downloads;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return MyDownloads.compareFiles(this.downloads, (File) obj, (File) obj2);
    }
}
