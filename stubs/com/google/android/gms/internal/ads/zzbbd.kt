// Stand-in for the Mobile Ads SDK's internal logger (an ad service not available here): zzc logs an
// error with its cause.
package com.google.android.gms.internal.ads

import android.util.Log

object zzbbd {
    @JvmStatic
    fun zzc(message: String, cause: Throwable) {
        Log.e("Ads", message, cause)
    }
}
