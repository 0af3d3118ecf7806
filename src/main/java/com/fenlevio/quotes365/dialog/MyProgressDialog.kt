/*
 * Shows a non-cancelable progress dialog without a title, with an animated loading indicator, as
 * soon as it is constructed. The constructor inflates the layout, starts the indicator and shows
 * the dialog. dismiss stops the indicator before closing and does nothing if the dialog is not
 * showing. Callers therefore only create it and later call dismiss.
 */
package com.fenlevio.quotes365.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar

import com.wang.avi.AVLoadingIndicatorView
import com.fenlevio.quotes365.R

class MyProgressDialog(context: Context) : Dialog(context,R.style.AppTheme_ProgressBarDialog) {


    /**
     * Exposed as a plain field to Java callers. It is null until init looks it up in the inflated
     * layout.
     */
    @JvmField
    var progressIndicator: AVLoadingIndicatorView?=null

    init {
        init()
    }
    private fun init() {
        try {
            if (super.isShowing())
                super.dismiss()
            // This must run before any content is added, because a window rejects feature requests
            // once it has content.
            super.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = layoutInflater.inflate(R.layout.dialog_progressbar, null)
            progressIndicator=view.findViewById(R.id.progressIndicator)
            progressIndicator!!.show();

            // MATCH_PARENT makes the inflated layout fill the dialog window.
            super.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Once shown, the dialog can be closed only by calling dismiss().
            super.setCancelable(false)
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dismiss() {
        try {
            // The isShowing check makes repeated dismiss calls do nothing. The indicator's
            // animation is stopped before the window closes.
            if( isShowing()){
                progressIndicator?.hide();
                super.dismiss()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Alternative setup that uses a plain ProgressBar sized to its content instead of the inflated
     * layout, and shows desc as the window title.
     */
    private fun init(title: String, desc: String) {
        try {
            if (super.isShowing())
                super.dismiss()
            super.requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.addContentView(ProgressBar(context), ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            super.setTitle(desc)
            super.setCancelable(false)
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
