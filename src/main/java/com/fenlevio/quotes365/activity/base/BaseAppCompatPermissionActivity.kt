/*
 * Lets a screen ask for one runtime permission at a time and reports the outcome through the
 * listener passed to askForPermission. askForPermission stores the listener and tag, then sends
 * the system request. The activity's result callback hands off to the fragment companion's
 * onPermissionResult, so activities and fragments decide granted, denied or denied for good the
 * same way. Calling askForPermission again before an answer replaces the stored listener and tag.
 */
package com.fenlevio.quotes365.activity.base

import android.content.Context

import androidx.core.app.ActivityCompat

import com.fenlevio.quotes365.listener.PermissionListener
import com.fenlevio.quotes365.utils.Constants

/**
 * Base for screens that ask for a runtime permission, answered as in BasePermissionFragment.
 */
open class BaseAppCompatPermissionActivity : BaseAppCompatActivity() {
    /**
     * Stays null until askForPermission runs, and onPermissionResult returns without calling
     * anything while it is null.
     */
    private var permissionListener: PermissionListener? = null
    private var permissionTag = ""

    fun askForPermission(permission: String, listener: PermissionListener, tag: String) {
        permissionListener = listener
        permissionTag = tag
        // Every permission goes out under this one request code, and the result callback matches
        // on that code alone.
        ActivityCompat.requestPermissions(this, arrayOf(permission), Constants.PermissionRequest.STORAGE_PERMISSION_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.PermissionRequest.STORAGE_PERMISSION_CODE) {
            // The lambda supplies the activity's own rationale check. If it returns false for a
            // denied permission, the listener hears permissionForeverDenied.
            BasePermissionFragment.onPermissionResult(permissions, grantResults, permissionListener, permissionTag) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, it)
            }
        }
    }

    /**
     * This helper and openSettingsApp only forward to the fragment companion, so both kinds of
     * screen share one check and one settings dialog.
     */
    fun isPermissionGranted(context: Context, permission: String) =
        BasePermissionFragment.isPermissionGranted(context, permission)

    fun openSettingsApp(context: Context, message: String) {
        BasePermissionFragment.openSettingsApp(context, message)
    }
}
