// Stand-in for the Mobile Ads SDK's start-up callback types (an ad service not available here).
package com.google.android.gms.ads.initialization

interface InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
