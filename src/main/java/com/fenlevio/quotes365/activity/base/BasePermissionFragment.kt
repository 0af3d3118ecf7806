package com.fenlevio.quotes365.activity.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View

import androidx.core.content.ContextCompat

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.listener.OnDialogButtonClickListener
import com.fenlevio.quotes365.listener.PermissionListener
import com.fenlevio.quotes365.utils.Constants

/**
 * Base for fragments that ask for a runtime permission. The answer reaches the listener given to
 * askForPermission: granted (with the caller's tag), denied, or denied for good when no rationale
 * is shown any more; callers then offer openSettingsApp.
 */
abstract class BasePermissionFragment : BaseFragment() {
    private var permissionListener: PermissionListener? = null
    private var permissionTag = ""

    fun askForPermission(permission: String, listener: PermissionListener, tag: String) {
        permissionListener = listener
        permissionTag = tag
        requestPermissions(arrayOf(permission), Constants.PermissionRequest.STORAGE_PERMISSION_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.PermissionRequest.STORAGE_PERMISSION_CODE) {
            onPermissionResult(permissions, grantResults, permissionListener, permissionTag) {
                shouldShowRequestPermissionRationale(it)
            }
        }
    }

    companion object {
        fun isPermissionGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Shows the message in a dialog whose positive button opens this app's page in the system
         * settings, where a permission denied for good can still be granted.
         */
        fun openSettingsApp(context: Context, message: String) {
            DialogHelper.showDialog(context, "", message, true, context.getString(R.string.settings),
                context.getString(R.string.cancel), object : OnDialogButtonClickListener {
                    override fun onDialogButtonClicked(view: View) {
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)))
                    }
                })
        }

        fun onPermissionResult(
            permissions: Array<out String>,
            grantResults: IntArray,
            listener: PermissionListener?,
            tag: String,
            showRationale: (String) -> Boolean
        ) {
            if (listener == null || permissions.isEmpty()) return
            val permission = permissions[0]
            when {
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ->
                    listener.permissionGranted(permission, tag)
                showRationale(permission) -> listener.permissionDenied(permission)
                else -> listener.permissionForeverDenied(permission)
            }
        }
    }
}
