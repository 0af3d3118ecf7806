// Stand-in for the Firebase Realtime Database client (a server not available here).
// A path in the in-memory tree: writes happen at once, callbacks are posted to the main thread.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(path: String) : Query(path) {

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    /** Last segment of the path, null for the root. */
    val key: String?
        get() = if (path.isEmpty()) null else path.substringAfterLast('/')

    fun child(path: String): DatabaseReference = DatabaseReference(MemoryTree.join(this.path, path))

    /** A new child whose generated key sorts after every key pushed before it. */
    fun push(): DatabaseReference = child(MemoryTree.newKey())

    /** Replaces the whole node; null removes it. The task is already complete when returned. */
    fun setValue(value: Any?): Task<Void> {
        MemoryTree.write(path, value)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun removeValue(listener: CompletionListener) {
        MemoryTree.write(path, null)
        MemoryTree.post { listener.onComplete(null, this) }
    }
}
