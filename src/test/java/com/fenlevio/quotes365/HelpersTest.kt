/*
 * Checks, under Robolectric, the app's shared helpers and library helpers by their visible
 * effects. Covered: DialogHelper's layouts and button rules, and the error and message display on
 * activities and fragments, which keeps one dialog at a time and turns network exceptions into a
 * no-internet message. Also covered: the progress dialog, AESCrypt round trips,
 * ConnectivityTools's transport check, the ad hook, and CommonUtils's arithmetic, string,
 * container, parcel and canvas helpers. Each test builds its own screen or objects.
 */
package com.fenlevio.quotes365

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Parcel
import android.util.Pair
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.support.helpers.CommonUtils
import com.fenlevio.quotes365.activity.AboutAppActivity
import com.fenlevio.quotes365.activity.BottomNavigationActivity
import com.fenlevio.quotes365.activity.base.BaseFragment
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.listener.OnDialogButtonClickListener
import com.fenlevio.quotes365.utils.AESCrypt
import com.fenlevio.quotes365.utils.ConnectivityTools
import com.fenlevio.quotes365.utils.Constants
import com.fenlevio.quotes365.utils.showInterstitialAd
import com.google.android.gms.dynamic.ObjectWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Both dialog helpers look a view up by id. shown is true only for VISIBLE, so GONE and
     * INVISIBLE both read as hidden.
     */
    private fun android.app.Dialog.text(id: Int) = findViewById<TextView>(id)

    private fun android.app.Dialog.shown(id: Int) = text(id).visibility == View.VISIBLE

    @Test
    fun dialogHelperButtonRules() {
        val about = start(AboutAppActivity::class.java)
        // The shortest overload hides the title when it is empty, labels the one button OK, and
        // hides cancel.
        val plain = DialogHelper.showDialog(about, "", "Saved")!!
        assertFalse(plain.shown(R.id.tvTitle))
        assertEquals("Saved", plain.text(R.id.tvMessage).text)
        assertEquals(about.getString(R.string.ok), plain.text(R.id.tvDone).text)
        assertFalse(plain.shown(R.id.tvCancel))
        plain.text(R.id.tvDone).performClick()
        assertFalse(plain.isShowing)

        val clicks = ArrayList<String>()
        fun record(name: String) = object : OnDialogButtonClickListener {
            override fun onDialogButtonClicked(view: View) {
                clicks.add(name)
            }
        }
        // The boolean sets whether the dialog can be cancelled, as the isCancelable check shows.
        // The first listener serves the positive button and the second the negative one.
        val two = DialogHelper.showDialog(about, "Title", "", false, "Go", "Stop", record("yes"), record("no"))!!
        assertEquals("Title", two.text(R.id.tvTitle).text)
        assertFalse(two.shown(R.id.tvMessage))
        assertFalse(shadowOf(two).isCancelable)
        // Cancel must call only the second listener and dismiss the dialog.
        two.text(R.id.tvCancel).performClick()
        assertEquals(listOf("no"), clicks)
        assertFalse(two.isShowing)

        // With one listener only the positive button shows, even though the dialog is cancellable.
        val one = DialogHelper.showDialog(about, "", "m", true, "Go", record("one"))!!
        assertFalse(one.shown(R.id.tvCancel))
        one.text(R.id.tvDone).performClick()
        assertEquals(listOf("no", "one"), clicks)
    }

    @Test
    fun displayErrorMapsNetworkFailuresAndMessagesReplaceEachOther() {
        val about = start(AboutAppActivity::class.java)
        val noInternet = about.getString(R.string.no_internet)
        // Any message naming UnknownHostException is shown as the no-internet text, with no title.
        about.displayError("java.net.UnknownHostException: Unable to resolve host")
        val first = dialog()!!
        assertEquals(noInternet, first.text(R.id.tvMessage).text)
        assertFalse(first.shown(R.id.tvTitle))
        // A new error dismisses the dialog still on screen. Other messages get the generic server
        // error title with the raw text as the message.
        about.displayError("Boom")
        assertFalse(first.isShowing)
        assertEquals(about.getString(R.string.generic_server_error), dialog()!!.text(R.id.tvTitle).text)
        assertEquals("Boom", dialog()!!.text(R.id.tvMessage).text)
        // An empty API message shows nothing, so the previous dialog is still the current one.
        about.displayAPIMessage("")
        assertEquals("Boom", dialog()!!.text(R.id.tvMessage).text)

        val home = start(BottomNavigationActivity::class.java)
        // Repeats the checks through a fragment. An SSLException also counts as a network failure
        // there.
        val tab = home.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment
        tab.displayError("javax.net.ssl.SSLException: handshake")
        assertEquals(noInternet, dialog()!!.text(R.id.tvMessage).text)
        assertFalse(dialog()!!.shown(R.id.tvTitle))
        tab.displayError("Boom")
        assertEquals(about.getString(R.string.generic_server_error), dialog()!!.text(R.id.tvTitle).text)
        val shown = dialog()
        // Empty strings are ignored by both fragment calls, so the same dialog stays current.
        tab.displayMessage("")
        tab.displayAPIMessage("")
        assertSame(shown, dialog())
        tab.displayMessage("Hello")
        assertFalse(shown!!.isShowing)
        assertEquals("Hello", dialog()!!.text(R.id.tvMessage).text)
    }

    @Test
    fun progressDialogShowsUntilDismissed() {
        val about = start(AboutAppActivity::class.java)
        about.showProgressDialog()
        val progress = about.progressDialog!!
        assertTrue(progress.isShowing)
        assertFalse(shadowOf(progress).isCancelable)
        // A second call while the spinner shows leaves the first dialog not showing, so two never
        // stack.
        about.showProgressDialog()
        assertFalse(progress.isShowing)
        about.dismissProgressDialog()
        assertFalse(about.progressDialog!!.isShowing)
        // After dismissal the indicator is GONE as well as the dialog being hidden.
        assertEquals(View.GONE, about.progressDialog!!.progressIndicator!!.visibility)
    }

    @Test
    fun aesRoundTripsWithAKeyAndWithTheKeyKnittedIn() {
        val key = Constants.AES_PASSWORD_KEY
        val sealed = AESCrypt.encrypt("Stay curious", key)
        assertNotEquals("Stay curious", sealed)
        assertEquals("Stay curious", AESCrypt.decrypt(sealed, key))
        // Empty input encrypts to an empty string rather than a cipher text.
        assertEquals("", AESCrypt.encrypt("", key))

        // The one-argument overloads carry the key inside the output itself.
        val knitted = AESCrypt.encrypt("Stay curious")
        // Two encryptions of the same text differ, yet each still decrypts.
        assertNotEquals(knitted, AESCrypt.encrypt("Stay curious"))
        assertEquals("Stay curious", AESCrypt.decrypt(knitted))
        assertEquals("", AESCrypt.decrypt(""))
    }

    @Test
    fun networkCountsOnlyWhenWifiOrCellular() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        fun over(transport: Int) = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        // Only the transport type changes between checks on the same active network.
        shadowOf(manager).setNetworkCapabilities(network, over(NetworkCapabilities.TRANSPORT_CELLULAR))
        assertTrue(ConnectivityTools.isNetworkAvailable(app))
        shadowOf(manager).setNetworkCapabilities(network, over(NetworkCapabilities.TRANSPORT_ETHERNET))
        // Ethernet does not count, though the network is connected.
        assertFalse(ConnectivityTools.isNetworkAvailable(app))
        // With no active network info the check answers false.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(ConnectivityTools.isNetworkAvailable(app))
    }

    @Test
    fun adHooksRunAndShowNothing() {
        val about = start(AboutAppActivity::class.java)
        // The hook must start no screen, open no dialog and add no view to the ad container.
        showInterstitialAd()
        assertNull(about.nextStarted())
        assertNull(dialog())
        assertEquals(0, about.findViewById<android.view.ViewGroup>(R.id.adView).childCount)
    }

    @Test
    fun commonUtilsHelpers() {
        assertEquals(10f, CommonUtils.interpolate(5f, 2f, 3f, 1f))
        assertEquals(11, CommonUtils.scaleAndOffset(7, 3, 2, 1))
        // A zero third argument makes scaleAndOffset throw ArithmeticException rather than return
        // a value.
        assertTrue(runCatching { CommonUtils.scaleAndOffset(1, 1, 0, 0) }.exceptionOrNull() is ArithmeticException)
        assertEquals(5, CommonUtils.stringLengthPlus(null, 1))
        assertEquals("a1b2", CommonUtils.concatIntStrIntStrInt(0, "a", 1, "b", 2))
        // concatIntStrStr with two empty strings adds "", so the sum equals the first call's
        // "a1b".
        assertEquals("a1b", CommonUtils.concatIntStrIntStr(0, "a", 1, "b") + CommonUtils.concatIntStrStr(0, "", ""))
        assertEquals("x7", CommonUtils.concatStrLong("x", 7L))
        assertEquals('B', CommonUtils.mapChar("aB", 1) { it })
        val builder = StringBuilder("n=")
        // Both append helpers write into the same builder, so the second result carries "n=4;"
        // from the first.
        assertEquals("n=4;", CommonUtils.appendIntStr(builder, 4, ";"))
        assertEquals("n=4;a-", CommonUtils.appendStrStr(builder, "a", "-"))
        assertEquals("abcd!", CommonUtils.buildFourStrings(0, "a", "b", "c", "d").append("!").toString())

        val lists = LinkedHashMap<Any, ArrayList<Any?>>()
        val first = CommonUtils.putNewListLinked(lists, "k")
        CommonUtils.putNewListLinked(lists, "j")
        // Putting "k" again stores a new list under it. The LinkedHashMap keeps the key's first
        // position, so the order stays k, j.
        val second = CommonUtils.putNewListLinked(lists, "k")
        assertTrue(first !== second && lists["k"] === second)
        assertEquals(listOf("k", "j"), lists.keys.toList())

        val pairs = SparseArray<Pair<String, String>>()
        // The pair is stored at index 3, with the value as its second element.
        CommonUtils.putPair("lang", "English", pairs, 3)
        assertEquals("English", pairs[3].second)
        // The throwable returned for the failure carries no message.
        assertNull(CommonUtils.logRemoteError("failed", IllegalStateException("x")).message)

        val wrapper = ObjectWrapper.wrap("quote")
        val parcel = Parcel.obtain()
        // The wrapper is written as a binder and read back from the start, and the same instance
        // must come out.
        parcel.writeStrongBinder(wrapper.asBinder())
        parcel.setDataPosition(0)
        assertSame(wrapper, CommonUtils.readWrapper(parcel))

        val canvas = Canvas(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        val saved = canvas.save()
        canvas.save()
        canvas.save()
        // Two saves sit above the first, and restoring brings the save count back to the first
        // save's value.
        CommonUtils.restoreCanvas(1, canvas, saved, 1)
        assertEquals(saved, canvas.saveCount)
    }
}
