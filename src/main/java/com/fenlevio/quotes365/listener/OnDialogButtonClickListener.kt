/*
 * Callback for reacting to a view clicked inside a dialog.
 */
package com.fenlevio.quotes365.listener

import android.view.View

interface OnDialogButtonClickListener {
    fun onDialogButtonClicked(view: View)
}
