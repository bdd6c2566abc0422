package com.velvavik.listener

/**
 * Steps of an app backup (util.BackupAppUtil): start, zipping of split APKs, progress in percent,
 * and its end with the backup file's path, a failure, or too little free space.
 */
interface BackupListener {
    fun backupStarted()
    fun zipping()
    fun updateProgress(progress: Int)
    fun backupFinished(zipPath: String)
    fun backupFailed(appName: String?)
    fun notEnoughSpace()
}
