/*
 * Loads Google Mobile Ads banner and interstitial ads. bannerAd initialises the SDK and loads one
 * request into a given AdView. interstitialAd fills the shared top-level interstitial, and that
 * interstitial reloads itself after each close. showInterstitialAd reads the same property, so
 * interstitialAd must have run first; otherwise the lateinit access throws
 * UninitializedPropertyAccessException.
 */
package com.fenlevio.quotes365.utils

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * Shared by interstitialAd and showInterstitialAd. Each call to interstitialAd replaces it with a
 * new instance bound to the given context.
 */
lateinit var mInterstitialAd: InterstitialAd

/**
 * The listener is attached after loadAd and all its callbacks are empty, so a load failure
 * produces no visible effect here.
 */
fun bannerAd(context: Context, adView: AdView) = with(context) {
    MobileAds.initialize(this, object : OnInitializationCompleteListener {
        override fun onInitializationComplete(initializationStatus: InitializationStatus) {}
    })
    val adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)
    adView.adListener = object : AdListener() {
        override fun onAdLoaded() {
        }

        override fun onAdFailedToLoad(adError: Int) {
        }

        override fun onAdOpened() {
        }

        override fun onAdClicked() {
        }

        override fun onAdLeftApplication() {
        }

        override fun onAdClosed() {
        }
    }

}

/**
 * Sets the unit id before loadAd, since a request needs it. The listener keeps the same object
 * loaded for reuse.
 */
fun interstitialAd(context: Context) = with(context) {
    mInterstitialAd = InterstitialAd(this)
    mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
    mInterstitialAd.loadAd(AdRequest.Builder().build())

    mInterstitialAd.adListener = object: AdListener() {

        override fun onAdLoaded() {

        }
        override fun onAdFailedToLoad(errorCode : Int) {
        }
        override fun onAdOpened() {
        }
        override fun onAdClicked() {
        }
        override fun onAdLeftApplication() {
        }
        override fun onAdClosed() {
            // Load the next interstitial once the current one is dismissed
            mInterstitialAd.loadAd(AdRequest.Builder().build())


        }
    }
}

/**
 * Never waits for loading; if no ad is ready yet it only writes a debug log, so the call can
 * safely be repeated later.
 */
fun showInterstitialAd() {
    if (mInterstitialAd.isLoaded()) {
        mInterstitialAd.show()
    }
    else {
        Log.d("TAG", "The interstitial wasn't loaded yet.")
    }
}
