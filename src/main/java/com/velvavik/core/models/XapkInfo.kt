/*
 * Pairs a package name with its version code held as a Long.
 */
package com.velvavik.core.models

class XapkInfo(var packagename: String, var versioncode: Long)
