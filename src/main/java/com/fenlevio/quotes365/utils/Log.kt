package com.fenlevio.quotes365.utils

/**
 * Error logging under the app's tag, or under a tag of the caller's choosing.
 */
object Log {
    private const val TAG = "Quotes"

    fun e(message: String) {
        e(TAG, message)
    }

    fun e(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
