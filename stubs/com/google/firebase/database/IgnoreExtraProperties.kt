// Stand-in for the Firebase Realtime Database client (a server not available here).
// Marks a model class; reading always skips stored children that have no setter, so it changes nothing.
package com.google.firebase.database

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
