/*
 * Holds a package name and version code, both set from the constructor arguments.
 */
package com.velvavik.models

class XapkInfo(packagename: String, versioncode: Long) {
    var packagename = ""
    var versioncode = 0L

    init {
        this.versioncode = versioncode
        this.packagename = packagename
    }
}
