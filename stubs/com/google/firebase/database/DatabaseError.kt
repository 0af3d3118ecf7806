// Stand-in for the Firebase Realtime Database client (a server not available here).
// An error reported to a listener; the in-memory tree itself never fails a read or write.
package com.google.firebase.database

class DatabaseError internal constructor(val message: String) {

    fun toException(): DatabaseException = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)
