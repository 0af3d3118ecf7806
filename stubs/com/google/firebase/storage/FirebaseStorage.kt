// Stand-in for the Firebase Storage client (a server not available here). It does the work in a
// local folder: uploads copy the bytes to <app files>/firebase-storage/<path>, a download URL is
// that file's file:// Uri (which Glide loads), getReferenceFromUrl maps it back, and delete
// removes the file. Listeners are called on the main thread.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import java.io.File

class FirebaseStorage private constructor(internal val context: Context) {
    internal val root = File(context.filesDir, "firebase-storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    fun getReferenceFromUrl(url: String): StorageReference {
        val path = Uri.parse(url).path
        require(path != null && path.startsWith(root.path + "/")) { "Not a storage URL: $url" }
        return StorageReference(this, path.substring(root.path.length + 1))
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage {
            // The real client takes the app's context from its start-up; here it is read from the
            // running application.
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            return FirebaseStorage(app as Context)
        }
    }
}

class StorageException(message: String) : Exception(message)

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    private val file = File(storage.root, path)

    fun child(pathString: String) =
        StorageReference(storage, if (path.isEmpty()) pathString.trim('/') else path + "/" + pathString.trim('/'))

    fun putFile(uri: Uri): UploadTask {
        val result = TaskCompletionSource<UploadTask.TaskSnapshot>()
        try {
            file.parentFile!!.mkdirs()
            storage.context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            result.setResult(UploadTask.TaskSnapshot(file.length()))
        } catch (e: Exception) {
            result.setException(StorageException("Upload failed: ${e.message}"))
        }
        return UploadTask(result.task)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(StorageException("Object does not exist at location: $path"))

    fun delete(): Task<Void> = if (file.isFile && file.delete()) Tasks.forResult(null)
    else Tasks.forException(StorageException("Object does not exist at location: $path"))
}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

/**
 * An upload whose listeners are chained as the app chains them: success, failure, progress.
 */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) {
    class TaskSnapshot(val bytesTransferred: Long)

    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>): UploadTask {
        task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        task.addOnFailureListener(listener)
        return this
    }

    /** The bytes are copied at once, so progress is reported once, with the whole upload. */
    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask {
        if (task.isSuccessful) Handler(Looper.getMainLooper()).post { listener.onProgress(task.result) }
        return this
    }
}
