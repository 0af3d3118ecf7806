/*
 * Exercises the app's image screens under Robolectric: the image tab of the bottom-navigation
 * home, the full-screen slider and the uploaded-images list. Each test seeds pictures through
 * shared helpers, starts a screen, taps rows or buttons, and then checks rows, started intents,
 * toasts, dialogs and files in the Pictures folder. The private helpers below wrap the recurring
 * steps. They tap a row after a one-second pause, answer the storage permission prompt, capture
 * the single PNG an action saves, and pull the content Uri out of a share chooser. Most tests
 * clear the database first, so the rows they check are only the ones they seed.
 */
package com.fenlevio.quotes365

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fenlevio.quotes365.activity.BottomNavigationActivity
import com.fenlevio.quotes365.activity.ImageSliderActivity
import com.fenlevio.quotes365.activity.ShowImagesActivity
import com.fenlevio.quotes365.dialog.MyProgressDialog
import com.fenlevio.quotes365.models.ImageData
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Registered before every test, so a share tap in any test resolves this chooser entry; the tests
 * only read the started chooser intent back and never run it.
 */
@RunWith(RobolectricTestRunner::class)
class ImageQuotesTest {
    /** A device resolves the share chooser. */
    @Before
    fun device() {
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser"; applicationInfo = ApplicationInfo() }
        })
    }

    /**
     * Read from resources on each access: the toast text expected after a successful save.
     */
    private val saved get() = app.getString(R.string.image_saved_successfully)

    /**
     * The image tab and the uploaded-images screen use different RecyclerView ids. The first id is
     * tried, and the second is required when the first is absent, so a screen with neither fails
     * here.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.rvImageQuote) ?: findViewById<RecyclerView>(R.id.recyclerView)!!

    /** Taps come a second apart, as a person's do: the screens ignore a second tap within one second. */
    private fun Activity.click(pos: Int, id: Int) = idleFor(1000).let { list().row(pos).findViewById<View>(id).performClick() }.also { idle() }

    /**
     * Waits the same second as click but does not idle after the tap, so callers that need the
     * resulting work done must idle or wait themselves.
     */
    private fun Activity.press(id: Int) = idleFor(1000).let { findViewById<View>(id).performClick() }

    /**
     * True only while the current dialog is the app's progress dialog and still on screen; another
     * dialog, or none, makes it false.
     */
    private fun progressShown() = dialog() is MyProgressDialog && dialog()!!.isShowing

    /**
     * Reads the name label of the row at pos; the tests compare these to check list order.
     */
    private fun Activity.name(pos: Int) = list().row(pos).findViewById<TextView>(R.id.textViewName).text.toString()

    /** Answers the storage permission request [a] made, as the system's permission screen does. */
    private fun answer(a: Activity, granted: Boolean, rationale: Boolean = false) {
        // Fails unless the last request asked for the storage permission alone.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        // Set before the result is delivered, so the screen reading it in its result handler sees
        // the chosen case. True means a plain refusal; false after a denial means denied for good.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale)
        // Drains every started intent and keeps the last permission request, skipping others
        // queued before it; last throws if there is none.
        val request = generateSequence { a.nextStarted() }.last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        // The result carries 0 (PERMISSION_GRANTED) or -1 (PERMISSION_DENIED) for the single
        // permission, in the extras the permission activity returns.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(WRITE_EXTERNAL_STORAGE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) 0 else -1)))
        // Lets the screen's reaction, such as saving or opening a dialog, run before the caller
        // checks it.
        idle()
    }

    /** Runs [action] and returns the one PNG it saves in the app's Pictures folder. */
    private fun savedBy(action: () -> Unit): File {
        // Snapshot taken before the action, so a file saved earlier is not mistaken for the new
        // one.
        val before = savedPictures()
        action()
        // Waits until the folder holds more files than the snapshot.
        waitFor { savedPictures().size > before.size }
        // The difference must be exactly one file; none or two new files make single() fail.
        return (savedPictures() - before).single()
    }

    /**
     * Samples the centre pixel, away from any rounded corners. For example, a 100 by 60 picture is
     * read at (50, 30).
     */
    private fun File.color() = readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.let { it.getPixel(it.width / 2, it.height / 2) }

    private fun Activity.chooserStream(): Uri {
        var chooser: Intent? = null
        // Each poll drains started intents until a chooser shows up, skipping the permission
        // request and anything started before it.
        waitFor { chooser = generateSequence { nextStarted() }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        // The chooser wraps the send intent, whose stream extra is the shared picture.
        val stream = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The picture must be offered as a content Uri under the app's provider authority, not as
        // a file path.
        assertEquals("content", stream.scheme)
        assertEquals("com.fenlevio.quotes365.provider", stream.authority)
        return stream
    }

    /**
     * Taps the confirm button of whatever dialog is current, then idles so the confirmed work
     * runs.
     */
    private fun yes() {
        dialog()!!.findViewById<View>(R.id.tvDone).performClick()
        idle()
    }

    /**
     * Treats the path part of the image's url as a local file and reports whether that file still
     * exists.
     */
    private fun ImageData.stored() = File(Uri.parse(url).path!!).exists()

    /**
     * Takes the next started intent and requires it to open the slider; callers then read its
     * position and list extras.
     */
    private fun slider(a: Activity): Intent = a.nextStarted()!!.also {
        assertEquals(ImageSliderActivity::class.java.name, it.component!!.className)
    }

    /** Image tab: "no data" when empty, newest first, row opens the slider at that image. */
    @Test
    fun imageTabListsNewestFirstAndOpensSlider() {
        clearDatabase()
        val home = start(BottomNavigationActivity::class.java)
        // Right after clearing, the tab shows its empty-state label.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvNoData).visibility)
        seedImage("older")
        seedImage("newer")
        // Idling lets the tab take in both inserts before its rows are read.
        idle()
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvNoData).visibility)
        // Seeded second, "newer" sits in row 0.
        assertEquals(listOf("newer", "older"), listOf(home.name(0), home.name(1)))
        // Tapping row 1 passes position 1 and the whole list, in display order, to the slider.
        home.click(1, R.id.llImageListRowItem)
        val intent = slider(home)
        assertEquals(1, intent.getIntExtra("currentPosition", -1))
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("imageList") as ArrayList<ImageData>
        assertEquals(listOf("newer", "older"), list.map { it.name })

        // Once the tab is left, its list no longer follows the database.
        val rows = home.list()
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_text_quote
        idle()
        seedImage("newest")
        idle()
        // Still two rows: "newest", inserted after leaving, is not added.
        assertEquals(2, rows.adapter!!.itemCount)
    }

    /** Image tab download and share after the permission is granted; denial and denial for good. */
    @Test
    fun imageTabDownloadShareAndPermissionOutcomes() {
        clearDatabase()
        seedImage("one")
        val home = start(BottomNavigationActivity::class.java)
        // The download tap asks for the permission first, and the PNG appears only after the grant
        // is delivered.
        val png = savedBy {
            home.click(0, R.id.ivDownload)
            answer(home, granted = true)
        }
        // With no colour given, the seed is expected to be red at the centre.
        assertEquals(Color.RED, png.color())
        // The saved toast is not there when the file appears; after 2000 ms of idle time it is.
        assertNotEquals(saved, toast())
        idleFor(2000)
        assertEquals(saved, toast())

        // Share asks for the permission as well, and the chooser starts only after the grant.
        home.click(0, R.id.ivShare)
        answer(home, granted = true)
        home.chooserStream()

        // With the rationale flag true the denial is a plain refusal, so the current dialog stays
        // the same object.
        val before = dialog()
        home.click(0, R.id.ivDownload)
        answer(home, granted = false, rationale = true)
        assertSame(before, dialog())
        home.click(0, R.id.ivDownload)
        answer(home, granted = false, rationale = false)
        // With rationale false the denial is for good, and a dialog with the denied message comes
        // up.
        val settings = dialog()!!
        assertTrue(settings.isShowing)
        assertEquals(app.getString(R.string.permission_denied_message), settings.findViewById<TextView>(R.id.tvMessage).text.toString())
        // Confirming opens this app's page in system settings, addressed by a package: Uri.
        yes()
        val open = home.nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.action)
        assertEquals("package:${app.packageName}", open.dataString)
    }

    /** Image tab delete: confirm, record and stored file removed, list refreshed. */
    @Test
    fun imageTabDeleteRemovesRecordAndFile() {
        clearDatabase()
        val older = seedImage("older")
        val newer = seedImage("newer")
        val home = start(BottomNavigationActivity::class.java)
        // Opens the confirmation for row 0, which holds "newer" at this moment.
        home.click(0, R.id.ivDelete)
        // A picture that arrives while the dialog is open takes row 0; the one asked about goes.
        val newest = seedImage("newest")
        idle()
        yes()
        // Only the file of the image asked about is removed; the other two stay on disk.
        assertFalse(newer.stored())
        assertTrue(older.stored() && newest.stored())
        assertEquals(listOf("newest", "older"), listOf(home.name(0), home.name(1)))
        assertEquals(app.getString(R.string.image_deleted_successfully), toast())

        // Deleting the last pictures leaves no row behind.
        repeat(2) { home.click(0, R.id.ivDelete); yes() }
        // After both remaining rows are deleted, no child view is left and the empty label shows.
        assertEquals(0, home.list().childCount)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvNoData).visibility)
    }

    /** Image tab download: a picture that can't be loaded closes the progress; leaving before the confirmation is safe. */
    @Test
    fun imageTabDownloadFailsOrIsLeft() {
        clearDatabase()
        // The permission is held up front, so download goes straight to saving with no prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        seedImage("kept")
        // Removing the seeded file leaves a record whose picture can't be loaded. As the newer
        // seed, it takes row 0.
        File(Uri.parse(seedImage("gone").url).path!!).delete()
        val home = start(BottomNavigationActivity::class.java)
        home.click(0, R.id.ivDownload)
        // Waits for the progress to close after the failed load, then checks the error toast.
        waitFor { !progressShown() }
        assertEquals(app.getString(R.string.generic_server_error), toast())

        // Row 1, "kept", saves a file, but the progress dialog is still up afterwards.
        savedBy { home.click(1, R.id.ivDownload) }
        assertTrue(progressShown())
        // The tab is left before the 2000 ms pass; once they have passed, no progress dialog is
        // showing.
        home.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_settings
        idleFor(2000)
        assertFalse(progressShown())
    }

    /**
     * Starts the slider directly with the same two extras the list screens send.
     */
    private fun openSlider(images: List<ImageData>, at: Int) = start(ImageSliderActivity::class.java) {
        putExtra("imageList", ArrayList(images))
        putExtra("currentPosition", at)
    }

    /** Slider: opens at the given position with its arrows set, arrows hide at the ends, close finishes. */
    @Test
    fun sliderPagesWithArrowsAndCloses() {
        // Opened at index 2, the last of three, so only the previous arrow is visible.
        val slider = openSlider(listOf(seedImage("a"), seedImage("b"), seedImage("c")), 2)
        val pager = slider.findViewById<ViewPager>(R.id.vpQuoteImages)
        val prev = slider.findViewById<View>(R.id.ivPreviousImage)
        val next = slider.findViewById<View>(R.id.ivNextImage)
        assertEquals(2, pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(prev.visibility, next.visibility))
        // Two steps back from 2 reach index 0, where the arrows swap.
        prev.performClick()
        prev.performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(prev.visibility, next.visibility))
        next.performClick()
        assertEquals(1, pager.currentItem)
        // Close finishes the activity.
        slider.press(R.id.ivClose)
        assertTrue(slider.isFinishing)
    }

    /** Slider share and download take the current page's picture (permission already held). */
    @Test
    fun sliderSharesAndDownloadsCurrentImage() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val gone = seedImage("gone").also { File(Uri.parse(it.url).path!!).delete() }
        // Opened on "blue" at index 1. The unreadable picture sits at index 2 for the error case
        // below.
        val slider = openSlider(listOf(seedImage("red"), seedImage("blue", Color.BLUE), gone), 1)
        val png = savedBy { slider.press(R.id.ivDownload) }
        assertEquals(Color.BLUE, png.color())
        idleFor(2000)
        assertEquals(saved, toast())
        slider.press(R.id.ivShare)
        slider.chooserStream()

        // A picture that can't be loaded closes the progress with an error.
        slider.findViewById<View>(R.id.ivNextImage).performClick()
        // Download on the unreadable page shows progress, then closes it with the generic error
        // toast.
        slider.press(R.id.ivDownload)
        waitFor { !progressShown() }
        assertEquals(app.getString(R.string.generic_server_error), toast())
    }

    /** Slider delete: deleting the last page steps back to the new last; the next image takes a deleted one's place; deleting the only one closes. */
    @Test
    fun sliderDeleteRefreshRules() {
        clearDatabase()
        val (a, b, c) = listOf(seedImage("a"), seedImage("b", Color.BLUE), seedImage("c"))
        val slider = openSlider(listOf(a, b, c), 2)
        val pager = slider.findViewById<ViewPager>(R.id.vpQuoteImages)
        val prev = slider.findViewById<View>(R.id.ivPreviousImage)
        val next = slider.findViewById<View>(R.id.ivNextImage)
        // Paging on while the removal is under way leaves it on the picture confirmed.
        slider.press(R.id.ivDelete)
        // No idle follows the confirm tap, so the arrow tap lands while the removal is pending; c
        // must still be the one deleted.
        dialog()!!.findViewById<View>(R.id.tvDone).performClick()
        prev.performClick()
        idle()
        assertFalse(c.stored())
        assertTrue(b.stored())
        // Two pages remain, and the pager shows the new last one, index 1, with only the previous
        // arrow.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(prev.visibility, next.visibility))
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Downloading the current page gives blue, which shows that page 1 is now b.
        assertEquals(Color.BLUE, savedBy { slider.press(R.id.ivDownload) }.color())
        prev.performClick()
        slider.press(R.id.ivDelete)
        yes()
        assertFalse(a.stored())
        // After a at index 0 is deleted, b is alone at index 0 with both arrows hidden.
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(prev.visibility, next.visibility))
        assertFalse(slider.isFinishing)
        // Deleting the only page finishes the slider.
        slider.press(R.id.ivDelete)
        yes()
        assertFalse(b.stored())
        assertTrue(slider.isFinishing)
    }

    /** Uploaded images: list, row opens slider, share/download take the tapped row's picture, delete. */
    @Test
    fun showImagesActsOnTappedRow() {
        clearDatabase()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val red = seedImage("red")
        seedImage("blue", Color.BLUE)
        // launch returns the controller so the screen can be destroyed later in the test.
        val controller = launch(ShowImagesActivity::class.java)
        val screen = controller.get()
        // Unlike the image tab, this screen lists in seed order, with red first.
        assertEquals(listOf("red", "blue"), listOf(screen.name(0), screen.name(1)))
        screen.click(1, R.id.llImageListRowItem)
        assertEquals(1, slider(screen).getIntExtra("currentPosition", -1))

        // Waits until both rows show a loaded bitmap before download and share are tapped.
        waitFor { (0..1).all { screen.list().row(it).findViewById<ImageView>(R.id.ivQuote).drawable is BitmapDrawable } }
        assertEquals(Color.BLUE, savedBy { screen.click(1, R.id.ivDownload) }.color())
        assertEquals(saved, toast())
        // Share also saves a PNG, here the red one from row 0, before the chooser starts.
        assertEquals(Color.RED, savedBy { screen.click(0, R.id.ivShare) }.color())
        screen.chooserStream()

        screen.click(0, R.id.ivDelete)
        yes()
        assertFalse(red.stored())
        // One row is left, and it is blue.
        assertEquals(listOf(1, "blue"), listOf(screen.list().adapter!!.itemCount, screen.name(0)))

        // A closed screen no longer follows the database.
        val adapter = screen.list().adapter
        // After destroy, a new insert must not replace the list's adapter.
        controller.pause().stop().destroy()
        seedImage("new")
        idle()
        assertSame(adapter, screen.list().adapter)
    }
}
