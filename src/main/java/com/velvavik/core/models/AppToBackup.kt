/*
 * Holds the package name and display name of an app to back up, plus a mutable backup file path
 * that starts null.
 */
package com.velvavik.core.models

data class AppToBackup(
    val packageName: String,
    val name: String
) {
    var backupFilePath: String? = null
}
