// Stand-in for the Firebase client entry point (the Firebase servers are not available here).
// It only gives the `Firebase` receiver that the database extension `Firebase.database` hangs on.
package com.google.firebase.ktx

object Firebase
