/*
 * Checks the splash screen's timed hand-off to home and its in-app update handling. One test steps
 * the main looper around the splash delay. Another feeds built install states and update results
 * to the splash activity, then checks the progress bar, the restart prompt and the toasts. The
 * last calls the private update check by reflection and waits for home to be started.
 */
package com.fenlevio.quotes365

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.fenlevio.quotes365.activity.BottomNavigationActivity
import com.fenlevio.quotes365.activity.SplashActivity
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.InstallStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensHomeAfterItsDelay() {
        val splash = start(SplashActivity::class.java)
        // No intent after 2900 ms but one by 3100 ms, so the delay lies between the two.
        idleFor(2900)
        assertNull(splash.nextStarted())
        idleFor(200)
        assertEquals(BottomNavigationActivity::class.java.name, splash.nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    /**
     * An InstallState whose status and byte counts come from the arguments; its error code is 0
     * and its package is this app's.
     */
    private fun state(status: Int, done: Long = 0, total: Long = 0) = object : InstallState() {
        override fun installErrorCode() = 0
        override fun installStatus() = status
        override fun bytesDownloaded() = done
        override fun totalBytesToDownload() = total
        override fun packageName() = app.packageName
    }

    @Test
    fun updateHandlersShowProgressRestartAndResults() {
        val splash = start(SplashActivity::class.java)
        // 3,000,000 of 12,000,000 bytes is 25 percent, the value expected on the bar.
        splash.listener.onStateUpdate(state(InstallStatus.DOWNLOADING, 3_000_000, 12_000_000))
        assertEquals(25, splash.findViewById<ProgressBar>(R.id.progressBar).progress)

        splash.listener.onStateUpdate(state(InstallStatus.DOWNLOADED))
        idle()
        val text = splash.getString(R.string.msg_update_downloaded)
        // A downloaded state must show the downloaded message together with a RESTART action.
        assertTrue(findText(splash, text) && findText(splash, "RESTART"))

        // Each result code for request 101 leads to its own toast.
        shadowOf(splash).callOnActivityResult(101, Activity.RESULT_OK, null)
        assertEquals(splash.getString(R.string.msg_accept_update), toast())
        shadowOf(splash).callOnActivityResult(101, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null)
        assertEquals(splash.getString(R.string.msg_in_app_update_failed), toast())
        shadowOf(splash).callOnActivityResult(101, Activity.RESULT_CANCELED, null)
        assertEquals(splash.getString(R.string.msg_update_failed), toast())
        // After these results, home still opens once 3000 ms pass.
        idleFor(3000)
        assertNotNull(splash.nextStarted())
    }

    /** A prod release asks the store for an update; with no store here the check fails and home opens all the same. */
    @Test
    fun failedUpdateCheckStillOpensHome() {
        val splash = start(SplashActivity::class.java)
        idleFor(3000)
        splash.nextStarted() // this debug build's own way home
        // checkAppUpdate is private, so reflection makes it callable.
        SplashActivity::class.java.getDeclaredMethod("checkAppUpdate").apply { isAccessible = true }.invoke(splash)
        // Each poll advances 3000 ms and stops once a new activity start is queued.
        waitFor { idleFor(3000); splash.nextStarted() != null }
    }

    private fun findText(activity: Activity, text: String): Boolean {
        val found = ArrayList<android.view.View>()
        // findViewsWithText also matches views whose text only contains the string, so the exact
        // comparison below narrows the result.
        activity.window.decorView.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.any { it is TextView && it.text.toString() == text }
    }
}
