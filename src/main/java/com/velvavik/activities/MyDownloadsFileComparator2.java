/*
 * Orders File objects by casting both arguments to File and letting MyDownloads.compareFiles,
 * given the stored instance, decide.
 */
package com.velvavik.activities;

import java.io.File;
import java.util.Comparator;

public final class MyDownloadsFileComparator2
implements Comparator {
    public final MyDownloads myDownloads;

    public MyDownloadsFileComparator2(MyDownloads myDownloads) {
        this.myDownloads = myDownloads;
    }

    @Override
    public final int compare(Object object, Object object2) {
        // The raw Comparator accepts any Object, so a non-File argument throws ClassCastException
        // here.
        File file = (File)object;
        File file2 = (File)object2;
        return MyDownloads.compareFiles(this.myDownloads, file, file2);
    }
}
