// Stand-in for the minified Play Core logger `af` (the old Play Core library is not served here):
// c formats a message with its arguments and logs it.
package com.google.android.play.core.internal

import android.util.Log
import java.util.Locale

class af {
    fun c(message: String, vararg args: Any?): Int =
        Log.i("PlayCore", if (args.isEmpty()) message else String.format(Locale.US, message, *args))
}
