/*
 * Base activity that gives subclasses shared UI helpers: toolbar setup, up navigation, fragment
 * swapping, one progress dialog and one alert dialog. Each dialog field holds only the latest
 * instance, and a still-showing predecessor is dismissed before it is replaced. displayError sorts
 * messages that contain network or parsing exception class names into a no-internet message, and
 * anything else into a generic server error. onCreate also calls interstitialAd for every
 * subclass.
 */
package com.fenlevio.quotes365.activity.base

import android.accounts.NetworkErrorException
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.dialog.MyProgressDialog
import com.fenlevio.quotes365.utils.interstitialAd
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONException

open class BaseAppCompatActivity : AppCompatActivity() {
    var alertDialog: Dialog? = null
    var progressDialog: MyProgressDialog? = null


    /**
     * An empty message shows nothing and leaves any current dialog open.
     */
    fun displayAPIMessage(message: String) {
        if (message.isNotEmpty()) {

            if (alertDialog != null && alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }

            alertDialog = DialogHelper.showDialog(this, "", message)
        }
    }

    /**
     * The safe call lets layouts without the custom title view still set the framework title.
     */
    override fun setTitle(title: CharSequence) {
        findViewById<TextView>(R.id.tvToolbarTitle)?.text = title
        super.setTitle(title)
    }

    /**
     * The default title is hidden, so the title appears only in the custom TextView through the
     * setTitle override. An empty title keeps the current one. Any exception, such as one from a
     * layout without these views, is logged and the rest of the setup is skipped.
     */
    fun initActionBar(title: String, showBack: Boolean) {
        try {
            val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
            setSupportActionBar(toolbar)
            val mTitle = findViewById<TextView>(R.id.tvToolbarTitle)
            mTitle.setTextColor(ContextCompat.getColor(this, R.color.whiteColor))
            val ab = supportActionBar
            if (ab != null) {
                if (showBack) {
                    ab.setDisplayHomeAsUpEnabled(true)
                    ab.setHomeAsUpIndicator(R.drawable.ic_back)
                }
                ab.setHomeButtonEnabled(true)
                ab.setDisplayShowTitleEnabled(false)
                ab.setDisplayShowCustomEnabled(true)
                if (!TextUtils.isEmpty(title)) {
                    this.title = title
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Treats the toolbar's up arrow the same as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    fun removeFragment() {
        supportFragmentManager.popBackStack()
    }

    /**
     * Pops every back-stack entry at once before the replace, so the new fragment starts a fresh
     * stack. With isAddToBack set, pressing back afterwards leaves the container empty.
     */
    fun replaceFragmentWithClearBackStack(f: Fragment, isAddToBack: Boolean) {


        val fm = supportFragmentManager
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragment_container, f)
        if (isAddToBack) {
            ft.addToBackStack(null)
        }
        ft.commit()
    }

    /**
     * Dismisses any existing dialog first, so only one is referenced at a time.
     */
    fun showProgressDialog() {
        try {
            dismissProgressDialog()
            progressDialog = MyProgressDialog(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun displayError(message: String) {

        var message = message
        var title = ""
        // Matches class names inside the message text: for example,
        // "java.net.UnknownHostException: host" contains UnknownHostException's name, so it
        // becomes the no-internet message with an empty title. A message like "500" keeps its text
        // and gets the generic error title. The ConnectTimeoutException check applies only above
        // API 22.
        if (message == getString(R.string.no_internet) || message.contains(SocketTimeoutException::class.java.name) || message.contains(UnknownHostException::class.java.name) || message.contains(NetworkErrorException::class.java.name) ||
                message.contains(SSLException::class.java.name) || message.contains(SSLPeerUnverifiedException::class.java.name) || message.contains(JSONException::class.java.name)
                || message.contains(ConnectException::class.java.name) || message.contains(SocketException::class.java.name) || Build.VERSION.SDK_INT > 22 && message.contains(ConnectTimeoutException::class.java.name)) {
            message = getString(R.string.no_internet)
        } else {
            title = getString(R.string.generic_server_error)
        }
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
        alertDialog = DialogHelper.showDialog(this, title, message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        interstitialAd(this);
    }
}
