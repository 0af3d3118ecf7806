/*
 * Small Context helpers for sharing text, copying it to the clipboard, reading ANDROID_ID, showing
 * short toasts, hiding the soft keyboard and logging. copyToClipBoard confirms the copy through
 * showToast. hideKeyboard(activity) hands the focused view to Context.hideKeyboard(view), which
 * needs that view's window token.
 */
package com.fenlevio.quotes365.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.fenlevio.quotes365.R

fun shareQuote(context: Context, message: String) = with(context) {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, message)
        type = "text/plain"
    }
    // The chooser is shown every time, even if the user has set a default app for sending text.
    val shareIntent = Intent.createChooser(sendIntent, null)
    startActivity(shareIntent)
}

fun copyToClipBoard(context: Context, message: String) = with(context) {
    val clipboard =
        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("label", message)
    clipboard.setPrimaryClip(clip)
    // The confirmation text comes from the app's string resources, so it follows the device
    // language.
    val text = getString(R.string.text_copied)
    showToast(this, text)
}

/**
 * Since Android 8.0 this value differs per app signing key and per user, so other apps see a
 * different id.
 */
fun Context.getDeviceId(): String {
    return android.provider.Settings.Secure.getString(
        contentResolver,
        android.provider.Settings.Secure.ANDROID_ID
    )
}

fun showToast(context: Context, text:String) = with(context) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Uses the fragment's host activity as the toast context.
 */
fun showToast(fragment: Fragment, text:String) = with(fragment) {
    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}

fun hideKeyboard(activity: Activity) = with(activity) {
    // Only the view that currently has focus supplies the window token used to dismiss the
    // keyboard.
    if (currentFocus == null) View(this) else currentFocus?.let { hideKeyboard(it) }
}

/**
 * Any failure is caught and logged, so calling this never crashes the caller.
 */
fun Context.hideKeyboard(view: View) {
    try {
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    } catch (ignored: Exception) {
        ignored.printStackTrace()
        Log.e("Constraints", "Cant hide keyboard ${ignored.message}")
    }
}

/**
 * Always logs at error level, whatever the content, so these lines appear even under the strictest
 * logcat filter.
 */
fun showLog(label:String, text:String){
    Log.e(label, "$text")
}
