/*
 * Gives a content provider in which every operation does nothing: nothing is stored, queries,
 * inserts and type lookups return null, and deletes and updates report zero rows.
 */
package com.velvavik.util

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri

/**
 * Content provider that stores and returns nothing.
 */
abstract class DummyContentProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    /**
     * Kotlin lets these overrides narrow the return type to Nothing?, so null is the only value
     * they can return.
     */
    override fun getType(uri: Uri): Nothing? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Nothing? {
        return null
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Nothing? {

        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }
}
