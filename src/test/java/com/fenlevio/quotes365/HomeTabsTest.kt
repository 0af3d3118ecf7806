/*
 * Exercises the bottom-navigation home screen under Robolectric. Selecting a tab swaps the
 * fragment in fragment_container and the toolbar title. Back from any other tab returns to the
 * image tab before the activity closes. The text tab lists quotes live, newest first, with copy,
 * share and create-picture actions. Also covered are the settings tab's rows and the about
 * screen's up button. The helpers find the current fragment and select a tab, then idle so the
 * fragment transaction has run before anything is read.
 */
package com.fenlevio.quotes365

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlevio.quotes365.activity.AboutAppActivity
import com.fenlevio.quotes365.activity.BottomNavigationActivity
import com.fenlevio.quotes365.activity.QuoteImageActivity
import com.fenlevio.quotes365.fragment.ImageQuotesFragment
import com.fenlevio.quotes365.fragment.SettingsFragment
import com.fenlevio.quotes365.fragment.TextQuotesFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    private fun BottomNavigationActivity.tab() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun BottomNavigationActivity.title() = findViewById<TextView>(R.id.tvToolbarTitle).text.toString()

    /**
     * Setting selectedItemId is what switches the tab, the same path a user's tap takes.
     */
    private fun home(tab: Int) = start(BottomNavigationActivity::class.java).apply {
        findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = tab
        idle()
    }

    private fun BottomNavigationActivity.list(id: Int) = tab().requireView().findViewById<RecyclerView>(id)

    /**
     * Chooser intents wrap the share intent, so the text is read from the inner one.
     */
    private fun Intent.chosen() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun tabsShowTheirTitlesAndBackReturnsToImagesThenCloses() {
        val home = start(BottomNavigationActivity::class.java)
        assertTrue(home.tab() is ImageQuotesFragment)
        assertEquals(home.getString(R.string.bottom_nav_image), home.title())
        val nav = home.findViewById<BottomNavigationView>(R.id.navigationView)
        nav.selectedItemId = R.id.navigation_text_quote
        idle()
        assertTrue(home.tab() is TextQuotesFragment)
        assertEquals(home.getString(R.string.bottom_nav_text), home.title())
        nav.selectedItemId = R.id.navigation_settings
        idle()
        assertTrue(home.tab() is SettingsFragment)
        assertEquals(home.getString(R.string.bottom_nav_settings), home.title())

        // Back from settings goes to the image tab, not the text tab visited before, and keeps the
        // activity open.
        home.onBackPressed()
        idle()
        assertTrue(home.tab() is ImageQuotesFragment)
        assertEquals(R.id.navigation_image_quote, nav.selectedItemId)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun textTabListsNewestFirstOrSaysNoData() {
        clearDatabase()
        val home = home(R.id.navigation_text_quote)
        // With an empty database the no-data view shows.
        val noData = home.tab().requireView().findViewById<View>(R.id.tvNoData)
        assertEquals(View.VISIBLE, noData.visibility)
        // Quotes seeded after the tab is on screen appear without restarting it, and the no-data
        // view hides.
        seedQuote("older")
        seedQuote("newer")
        idle()
        val rows = home.list(R.id.rvQuotes)
        assertEquals(View.GONE, noData.visibility)
        assertEquals("newer", rows.row(0).findViewById<TextView>(R.id.tvQuote).text)
        assertEquals("older", rows.row(1).findViewById<TextView>(R.id.tvQuote).text)

        // Once the tab is left, its list no longer follows the database.
        val text = home.tab() as TextQuotesFragment
        // Switching away from the text tab must detach its database listener.
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_settings
        idle()
        seedQuote("newest")
        idle()
        // The old fragment's list stays at two, so the quote written afterwards never reached it.
        assertEquals(2, text.quotesList.size)
    }

    @Test
    fun textRowCopiesSharesAndCreatesAPicture() {
        clearDatabase()
        seedQuote("Be kind")
        val home = home(R.id.navigation_text_quote)
        val row = home.list(R.id.rvQuotes).row(0)
        row.findViewById<View>(R.id.ivCopy).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Be kind", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(home.getString(R.string.text_copied), toast())

        row.findViewById<View>(R.id.ivShare).performClick()
        assertEquals("Be kind", home.nextStarted()!!.chosen().getStringExtra(Intent.EXTRA_TEXT))

        row.findViewById<View>(R.id.ivCreate).performClick()
        val create = home.nextStarted()!!
        assertEquals(QuoteImageActivity::class.java.name, create.component!!.className)
        assertEquals("Be kind", create.getStringExtra("quote"))
    }

    @Test
    fun settingsRowsShareRateAndAbout() {
        val home = home(R.id.navigation_settings)
        // A view made again for the same fragment lists each row once.
        val settings = home.tab()
        // Detaching and attaching builds the view again on the same fragment. The row count must
        // stay at three, not double.
        home.supportFragmentManager.beginTransaction().detach(settings).commitNow()
        home.supportFragmentManager.beginTransaction().attach(settings).commitNow()
        val rows = home.list(R.id.rvMenu)
        val names = (0 until rows.adapter!!.itemCount).map { rows.row(it).findViewById<TextView>(R.id.tvMenu).text }
        assertEquals(listOf("Share App", "Rate App", "About App"), names)
        fun tap(i: Int) = rows.row(i).findViewById<View>(R.id.llMenuItem).performClick()

        tap(0)
        // The share text ends with the app's store id query.
        assertTrue(home.nextStarted()!!.chosen().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=" + app.packageName))
        tap(1)
        assertEquals("market://details?id=" + app.packageName, home.nextStarted()!!.dataString)
        // With no store app the web page opens instead.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        tap(1)
        assertEquals(web.dataString, home.nextStarted()!!.dataString)
        tap(2)
        assertEquals(AboutAppActivity::class.java.name, home.nextStarted()!!.component!!.className)
    }

    @Test
    fun aboutShowsItsTitleAndUpGoesBack() {
        val about = start(AboutAppActivity::class.java)
        assertEquals(about.getString(R.string.title_about_app), about.findViewById<TextView>(R.id.tvToolbarTitle).text)
        // The up button finishes the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }
}
