/*
 * Base fragment that gives subclasses shared dialog handling, with one field for a progress dialog
 * and one for an alert dialog. Each show method dismisses whatever its field currently holds
 * before storing a new dialog. displayError turns network and JSON exception text into the
 * no-internet message with an empty title, and shows any other text under a generic server-error
 * title. The dialog methods use context!!, so they must run while the fragment is attached.
 */
package com.fenlevio.quotes365.activity.base

import android.accounts.NetworkErrorException
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.Fragment

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.dialog.MyProgressDialog

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException

abstract class BaseFragment : Fragment() {
    /**
     * Set to BaseFragment's simple name, so subclasses get the same value unless they reassign it.
     */
    var TAG = BaseFragment::class.java.simpleName
    var progressDialog: MyProgressDialog? = null
    var alertDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun removeFragment() {
        // Pops the top entry of the host activity's back stack; activity!! throws if the fragment
        // is detached.
        activity!!.supportFragmentManager.popBackStack()
    }

    /**
     * Method to display the Progress Dialog. When the progress bar is not needed, call dismissProgressDialog().
     */
    fun showProgressDialog() {
        try {
            // Dismissing first keeps the old dialog from staying on screen once the field is
            // overwritten.
            dismissProgressDialog()
            progressDialog = MyProgressDialog(context!!)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun dismissProgressDialog() {
        try {
            // Exceptions here are printed and swallowed, so a failed dismiss never reaches the
            // caller.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Method to display Error as Modal Dialog
     */
    fun displayError(errMessage: String) {

        // Local copy so the message can be replaced by the no-internet text.
        var errMessage = errMessage
        // Stays empty for connectivity failures, so those dialogs show no title.
        var errTitle: String? = ""

        // Connectivity-related failures are shown as the "no internet" message without a title
        when {
            errMessage == getString(R.string.no_internet) -> errMessage = getString(R.string.no_internet)
            // Matching is by substring on the fully qualified class name, so
            // "java.net.SocketTimeoutException: timeout" becomes the no-internet message.
            errMessage.contains(SocketTimeoutException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(UnknownHostException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(NetworkErrorException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(SSLException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(SSLPeerUnverifiedException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(JSONException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(ConnectException::class.java.name) -> errMessage = getString(R.string.no_internet)
            errMessage.contains(SocketException::class.java.name) -> errMessage = getString(R.string.no_internet)

            // The ConnectTimeoutException match applies only when the SDK level is above 22.
            Build.VERSION.SDK_INT > 22 && errMessage.contains(ConnectTimeoutException::class.java.name) -> errMessage = getString(R.string.no_internet)
            else -> {
                // Any unmatched message keeps its own text and gets the generic server-error
                // title.
                errTitle = getString(R.string.generic_server_error)
            }
        }
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }

        alertDialog = DialogHelper.showDialog(context!!, errTitle!!, errMessage)
    }

    /**
     * Method to display Message as Modal Dialog
     */
    fun displayMessage(message: String) {
        // Empty messages are ignored, and any dialog already showing is left as it is.
        if (!TextUtils.isEmpty(message)) {
            if (alertDialog != null && alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }
            alertDialog = DialogHelper.showDialog(context!!, "", message)
        }
    }

    /**
     * Method to display API response message as Modal Dialog
     */
    fun displayAPIMessage(message: String) {
        if (message.length > 0) {
            if (alertDialog != null && alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }
            alertDialog = DialogHelper.showDialog(context!!, "", message)
        }
    }
}
