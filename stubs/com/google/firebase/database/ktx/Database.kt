// Stand-in for the Firebase Realtime Database client (a server not available here).
// `Firebase.database` returns the one in-memory database of this process.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
