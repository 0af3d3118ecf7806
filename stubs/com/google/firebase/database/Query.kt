// Stand-in for the Firebase Realtime Database client (a server not available here).
// A location in the in-memory tree that value listeners can be attached to.
package com.google.firebase.database

open class Query internal constructor(internal val path: String) {

    /** Delivers the current value at this path now (posted) and again after each change. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        MemoryTree.listen(path, listener)
        return listener
    }

    /** Stops deliveries to [listener], including one already posted. */
    fun removeEventListener(listener: ValueEventListener) = MemoryTree.unlisten(listener)
}
