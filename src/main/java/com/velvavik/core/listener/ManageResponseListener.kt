/*
 * Callback contract for reporting progress, success or failure when installing and uninstalling
 * packages as root or as system. The failure callbacks accept a null package name, but the success
 * and in-progress callbacks do not.
 */
package com.velvavik.core.listener

interface ManageResponseListener {
    fun isNotSystemApp(packageName: String?)
    fun installAsRootOk(packageName: String)
    fun installAsRootFailed(packageName: String?)
    fun installAsSystemFailed(packageName: String?)
    fun uninstallAsRootOk(packageName: String)
    fun uninstallAsRootFailed(packageName: String?)
    fun manageException(ioException: Exception, packageName: String?, action: Int)
    fun installAsRootInvalidVersionCode(packageName: String?)
    fun installAsSystemOk(packageName: String)
    fun manageResult(result: String, action: Int = 1)
    fun installingAsSystem(packageName: String)
    fun installingAsRoot(packageName: String)
}
