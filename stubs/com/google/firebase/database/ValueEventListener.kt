// Stand-in for the Firebase Realtime Database client (a server not available here).
// Receives the value at a path, on the main thread, each time it is delivered.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
