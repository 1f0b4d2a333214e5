/*
 * Wrappers over java.io.File and the platform for the external storage root. They delete a folder
 * tree, rename a file, ask a file manager to open a folder, and read the storage's total and free
 * space.
 */
package com.zy.callrecord.utils.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * Files on the phone's shared storage.
 */
object FileUtils {

    fun getRootDir(): String = Environment.getExternalStorageDirectory().absolutePath

    /** Deletes the folder and everything in it. */
    fun delDir(path: String) {
        File(path).deleteRecursively()
    }

    fun renameFile(oldPath: String, newPath: String) {
        File(oldPath).renameTo(File(newPath))
    }

    /** Opens the folder in a file manager. */
    fun openAssignFolder(context: Context, path: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setDataAndType(Uri.fromFile(File(path)), "*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. The
        // chooser gets the flag too, since the chooser is the intent actually started.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(Intent.createChooser(intent, "打开下载目录").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The shared storage's total and available bytes. */
    fun readSDCard(): LongArray {
        // StatFs on the storage root. Index 0 of the result is the total bytes and index 1 is the
        // bytes available to the app.
        val stat = StatFs(getRootDir())
        return longArrayOf(stat.totalBytes, stat.availableBytes)
    }
}
