/*
 * Orders old versions newest first, by version code and then by file id, both descending.
 */
package com.velvavik.activities

import com.velvavik.models.OldVersion

/**
 * Order of an old versions page, used through OldVersionComparator.
 */
object LoadOldVersionsTask {
    @JvmStatic
    fun compareVersions(version1: OldVersion?, version2: OldVersion?): Int {
        if (version1?.versionCode != null && version2 != null && version2.versionCode != null) {
            // Version codes 5 and 3 give 3 - 5 = -2, so version 5 sorts first.
            var diff = version2.versionCode!!.toInt() - version1.versionCode!!.toInt()
            if (diff == 0 && version1.fileId != null && version2.fileId != null) diff = version2.fileId!!.toInt() - version1.fileId!!.toInt()
            return diff
        }
        // A missing version code makes the pair compare as equal.
        return 0
    }
}
