package com.velvavik.core.utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.JvmStatic

object IOUtils {
    /**
     * Copies all bytes from the input stream to the output stream.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(from: InputStream, to: OutputStream) {
        // Uses a 1 MiB buffer. Neither stream is closed here, so callers own them.
        val buf = ByteArray(0x100000)
        var r: Int
        while (from.read(buf).also { r = it } > 0) {
            to.write(buf, 0, r)
        }
    }

    /**
     * Deletes a file or directory recursively.
     *
     * @param f the file or directory to delete
     */
    @JvmStatic
    fun deleteRecursively(f: File) {
        // Children go first because File.delete fails on a non-empty directory. A null listing or
        // a failed delete is ignored.
        if (f.isDirectory) f.listFiles()?.let { children -> for (c in children) deleteRecursively(c) }
        f.delete()
    }
}
