/*
 * Reports the outcomes of a permission request, and only the granted callback also receives a tag
 * string.
 */
package com.fenlevio.quotes365.listener

interface PermissionListener {
    fun permissionGranted(permission: String, tag: String)
    fun permissionDenied(permission: String)
    fun permissionForeverDenied(permission: String)
    fun permissionSettingDialogClosed(permission: String)
}
