/*
 * Shows a splash screen and, in prod release builds only, checks the store for a flexible in-app
 * update before opening BottomNavigationActivity. Home opens after a three-second delay when there
 * is no update, when the check fails, or when the update flow is cancelled or fails. If the user
 * accepts the update, the install listener drives the progress bar during the download. Once the
 * download finishes, the listener shows a restart snackbar. onDestroy unregisters that listener.
 */
package com.fenlevio.quotes365.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.fenlevio.quotes365.BuildConfig
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.utils.Constants
import com.fenlevio.quotes365.utils.showToast

import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {

    private val TAG = "SplashActivity"
    // Delay before home opens, in milliseconds.
    private val SPLASH_TIME_OUT = 3000L
    private lateinit var appUpdateManager: AppUpdateManager

    // Registered only when an update flow starts and unregistered in onDestroy. It updates the
    // progress bar and offers the restart.
    val listener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(installState: InstallState) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                Log.d(TAG, "An update has been downloaded")
                popupSnackbarForCompleteUpdate()

            } else if (installState.installStatus() == InstallStatus.DOWNLOADING) {
                val bytesDownloaded = installState.bytesDownloaded()
                val totalBytesToDownload = installState.totalBytesToDownload()
                // Bytes are multiplied by 100 as Long before dividing, so 250 of 1000 bytes gives
                // 25 instead of truncating to 0.
                progressBar.progress = (bytesDownloaded * 100L / totalBytesToDownload).toInt()
            } else {
                // Other statuses are only logged, and nothing is unregistered here.
                Log.d(TAG, "Unregister listener")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        init()
    }

    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.progressTintList = ColorStateList.valueOf(Color.WHITE)
        }
        // Any build other than prod release skips the store check and goes straight home.
        if (BuildConfig.FLAVOR == "prod" && BuildConfig.BUILD_TYPE == "release") {
            checkAppUpdate()
        } else {
            goToHomeScreen()
        }
    }

    private fun checkAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        Log.d(TAG, "Checking for updates")
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // The listener is registered before the flow starts so that download progress
                // reaches it. The user's choice comes back in onActivityResult under
                // REQUEST_CODE_APP_UPDATE.
                Log.d(TAG, "Update available")
                //start update
                appUpdateManager.registerListener(listener)
                // Request the update.
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        Constants.ActivityRequest.REQUEST_CODE_APP_UPDATE)
            } else {
                // Nothing was registered on this path. Home then opens after the usual delay.
                appUpdateManager.unregisterListener(listener)
                Log.d(TAG, "No Update available")
                goToHomeScreen()
            }
        }.addOnFailureListener {
            // No store, or offline: the check can't be made, so home opens as without an update.
            Log.d(TAG, "Update check failed", it)
            goToHomeScreen()
        }
    }

    private fun goToHomeScreen() {
        // Handler() binds to the calling thread's looper, which is the main thread on every path
        // here. The finish call removes the splash so Back doesn't return to it.
        Handler().postDelayed({
            startActivity(Intent(this, BottomNavigationActivity::class.java))
            finish()
        }, SPLASH_TIME_OUT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.ActivityRequest.REQUEST_CODE_APP_UPDATE) {
            when (resultCode) {
                // After the user accepts, the splash stays open and home isn't opened here. The
                // download runs, and the listener later shows the restart snackbar.
                RESULT_OK -> {
                    Log.d(TAG, "Result Ok")
                    showToast(this, getString(R.string.msg_accept_update))
                    // handle user's approval
                }
                RESULT_CANCELED -> {
                    showToast(this, getString(R.string.msg_update_failed))
                    Log.d(TAG, "Result Cancelled")
                    goToHomeScreen()
                    // handle user's rejection
                }
                // RESULT_IN_APP_UPDATE_FAILED is the Play Core code for an error inside the update
                // flow. Home still opens in this case.
                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    showToast(this, getString(R.string.msg_in_app_update_failed))
                    Log.d(TAG, "Update Failure")
                    goToHomeScreen()
                }
            }
        }
    }

    override fun onDestroy() {
        // The manager exists only if checkAppUpdate ran, so the isInitialized check covers builds
        // that skipped it.
        if (::appUpdateManager.isInitialized) appUpdateManager.unregisterListener(listener)
        super.onDestroy()
    }

    private fun popupSnackbarForCompleteUpdate() {
        // The indefinite snackbar stays until its action is tapped. It is anchored to the
        // activity_main view of this layout.
        val snackbar = Snackbar.make(
                findViewById(R.id.activity_main),
                getString(R.string.msg_update_downloaded),
                Snackbar.LENGTH_INDEFINITE)

        snackbar.setAction("RESTART") {
            // completeUpdate installs the downloaded update and restarts the app.
            appUpdateManager.completeUpdate()
        }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        snackbar.show()
    }

}
