// Stand-in for the Firebase Realtime Database client (a server not available here).
// The database itself: one per process, handing out references into the in-memory tree.
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    fun getReference(path: String): DatabaseReference = DatabaseReference(MemoryTree.join("", path))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
