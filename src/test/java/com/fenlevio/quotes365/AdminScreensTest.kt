/*
 * Drives the admin screens end to end under Robolectric against the database paths they write.
 * Most tests clear the data, start or launch an activity, type and click through its views, then
 * read the stored records back with snap and all. They also check the toast shown and the next
 * started intent. Tests that keep the controller pause and stop the screen, write data, then
 * restart it to show its listeners are dropped while stopped and attached again when started. The
 * private helpers at the top follow every click with idle() so each assertion sees state after the
 * handlers' work has run.
 */
package com.fenlevio.quotes365

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlevio.quotes365.activity.*
import com.fenlevio.quotes365.models.ImageData
import com.fenlevio.quotes365.models.QuoteData
import com.fenlevio.quotes365.models.QuoteListData
import com.fenlevio.quotes365.models.TypeData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    /**
     * Registers a value listener on the path and returns the snapshot it received before idle()
     * returned. If no answer came by then, the !! fails the test.
     */
    private fun snap(path: String): DataSnapshot {
        var got: DataSnapshot? = null
        ref(path).addValueEventListener(object : ValueEventListener {
            // Later changes would call onDataChange again. The null check pins the result to the
            // first state read.
            override fun onDataChange(s: DataSnapshot) { if (got == null) got = s }
            override fun onCancelled(e: DatabaseError) {}
        })
        idle()
        return got!!
    }

    /**
     * The !! fails the test as soon as any child can't be mapped to the requested type.
     */
    private fun <T> all(path: String, type: Class<T>) = snap(path).children.map { it.getValue(type)!! }
    /**
     * The idle() after performClick lets database writes, toasts and started intents triggered by
     * the click settle before anything is asserted.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * This always targets R.id.etQuote, so it works only on screens whose quote field has that id.
     */
    private fun Activity.type(text: String) = findViewById<EditText>(R.id.etQuote).setText(text)
    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)
    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the explicit target class. A null intent, or an implicit one with no component, fails
     * through the !!.
     */
    private fun Intent?.started() = this!!.component!!.className
    /**
     * Chooser intents carry the real share intent in EXTRA_INTENT, so the text is read from that
     * inner intent.
     */
    private fun Intent?.shared() = this!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    /** Job 9: quote + language stored under quotesList/<quoteId> with a date; blank rejected; upload button. */
    @Test
    fun addQuoteStoresRecordAndRejectsBlank() {
        clearDatabase()
        val a = start(AddQuoteActivity::class.java)
        // The surrounding spaces are there to show the stored quote is trimmed.
        a.type("  Stay kind  ")
        // The assertion below expects spinner position 1 to store "Hindi".
        a.findViewById<Spinner>(R.id.spnrLanguage).setSelection(1)
        a.click(R.id.btnAddQuote)
        val q = all("quotesList", QuoteListData::class.java).single()
        assertEquals(listOf("Stay kind", "Hindi"), listOf(q.quote, q.language))
        // The date must be two digits, a dash, two digits, a dash, a four-digit year, then a space
        // and at least one more character.
        assertTrue(q.date.matches(Regex("\\d\\d-\\d\\d-\\d{4} .+")))
        // The record's own quoteId must equal its key, so a single read by id returns the same
        // object.
        assertEquals(q, snap("quotesList/${q.quoteId}").getValue(QuoteListData::class.java))
        assertEquals(a.getString(R.string.quote_added_successfully), toast())
        assertEquals("", a.findViewById<EditText>(R.id.etQuote).text.toString())

        // Whitespace only counts as blank, so the count below stays at one.
        a.type("   ")
        a.click(R.id.btnAddQuote)
        assertEquals(a.getString(R.string.err_enter_quote), toast())
        assertEquals(1, all("quotesList", QuoteListData::class.java).size)

        a.click(R.id.btnUploadImage)
        assertEquals(UploadImageActivity::class.java.name, a.nextStarted().started())
    }

    /** Job 10: no image -> error; choose -> preview; upload -> stored file + quoteImageList record; view uploads. */
    @Test
    fun uploadImageChoosePreviewUploadAndView() {
        clearDatabase()
        // Empties the folder uploads land in, so the single() below sees only the file from this
        // test.
        val dir = File(app.filesDir, "firebase-storage/All_Quote_Images").apply { deleteRecursively() }
        val a = start(UploadImageActivity::class.java)
        a.click(R.id.btnUploadImage)
        assertEquals(a.getString(R.string.err_select_image), toast())
        assertNull(snap("quoteImageList").getValue(Any::class.java))

        a.click(R.id.btnChooseImage)
        val pick = shadowOf(a).nextStartedActivityForResult
        // The picker must be started for a result under code 103 with ACTION_OPEN_DOCUMENT.
        assertEquals(103, pick.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val png = pngFile()
        // Feeds the picker's answer back as a file Uri pointing at the test PNG.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val preview = a.findViewById<ImageView>(R.id.imageView)
        val shown = { (preview.drawable as? BitmapDrawable)?.bitmap }
        // The preview fills in later rather than during receiveResult, so the test polls until a
        // bitmap appears. The width of 40 shows the picture was not rescaled.
        waitFor { shown() != null }
        assertEquals(40, shown()!!.width)

        a.click(R.id.btnUploadImage)
        val stored = dir.listFiles()!!.single()
        // The stored name is 13 digits and ".png" rather than the picked file's name. The original
        // name lives on in the record's name field instead.
        assertTrue(stored.name.matches(Regex("\\d{13}\\.png")))
        // Identical bytes mean the picture was uploaded as picked, not re-encoded.
        assertArrayEquals(png.readBytes(), stored.readBytes())
        val rec = all("quoteImageList", ImageData::class.java).single()
        assertEquals(Uri.fromFile(stored).toString(), rec.url)
        assertEquals(png.name, rec.name)
        assertEquals(a.getString(R.string.image_uploaded_successfully), toast())
        // A successful upload clears the preview, so the same picture can't be sent twice by
        // accident.
        assertNull(shown())

        a.click(R.id.btnViewImage)
        assertEquals(ShowImagesActivity::class.java.name, a.nextStarted().started())
    }

    /** Job 12: newest first; copy, share, create picture; options menu -> MenuActivity. */
    @Test
    fun quotesScreenListsNewestFirstWithActions() {
        clearDatabase()
        seedQuote("First")
        seedQuote("Second")
        // launch returns the controller, which the lifecycle steps at the end need.
        val c = launch(MainActivity::class.java)
        val a = c.get()
        val rv = a.rv(R.id.rvQuotes)
        // "First" was seeded before "Second", so this order shows the newest quote sits at the
        // top.
        assertEquals(listOf("Second", "First"), (0..1).map { rv.row(it).text(R.id.tvQuote) })

        rv.row(1).tap(R.id.ivCopy)
        assertEquals("First", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(a.getString(R.string.text_copied), toast())

        rv.row(0).tap(R.id.ivShare)
        val share = a.nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, share!!.action)
        assertEquals("Second", share.shared())

        rv.row(1).tap(R.id.ivCreate)
        val create = a.nextStarted()
        assertEquals(QuoteImageActivity::class.java.name, create.started())
        assertEquals("First", create!!.getStringExtra("quote"))

        shadowOf(a).clickMenuItem(R.id.action_menu)
        assertEquals(MenuActivity::class.java.name, a.nextStarted().started())

        // Stopped, the screen no longer follows the database; started again, it does.
        val adapter = rv.adapter
        // While the screen is stopped, a new quote is written and the queue is drained.
        c.pause().stop()
        seedQuote("Third")
        idle()
        // Getting the same adapter back shows nothing rebuilt the list while the screen was
        // stopped.
        assertSame(adapter, rv.adapter)
        c.restart().resume()
        idle()
        // After restart the list catches up, and the newest quote, "Third", is back at the top.
        assertEquals("Third", rv.row(0).text(R.id.tvQuote))
    }

    /** Job 13: rows minus add/create; upload; about; share app; rate via market, web page when market can't open. */
    @Test
    fun menuScreenRowsAndActions() {
        val a = start(MenuActivity::class.java)
        val rv = a.rv(R.id.rvMenu)
        // The order matters because rows are tapped by index below: 0 upload, 3 about, 1 share, 2
        // rate.
        assertEquals(listOf("Upload Image", "Share App", "Rate App", "About App"),
            (0 until rv.adapter!!.itemCount).map { rv.row(it).text(R.id.tvMenu) })

        rv.row(0).tap(R.id.llMenuItem)
        assertEquals(UploadImageActivity::class.java.name, a.nextStarted().started())
        rv.row(3).tap(R.id.llMenuItem)
        assertEquals(AboutAppActivity::class.java.name, a.nextStarted().started())

        rv.row(1).tap(R.id.llMenuItem)
        val share = a.nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, share!!.action)
        // The shared text must include the package name so it points at this app's store page.
        assertTrue(share.shared().contains(a.packageName))

        rv.row(2).tap(R.id.llMenuItem)
        // With activity checks off, the market Uri intent is simply recorded as started.
        assertEquals("market://details?id=${a.packageName}", a.nextStarted()!!.dataString)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${a.packageName}"))
        // Only the web page Uri gets a resolving activity. With checkActivities(true), starting
        // the unresolvable market intent fails, and the screen must fall back to the web intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        shadowOf(app).checkActivities(true)
        rv.row(2).tap(R.id.llMenuItem)
        assertEquals(web.dataString, a.nextStarted()!!.dataString)
    }

    /** Job 15: blank type rejected; added types listed; tap opens its quotes; delete removes type and its quotes. */
    @Test
    fun typesAddListOpenAndDeleteWithQuotes() {
        clearDatabase()
        val c = launch(AddTypeActivity::class.java)
        val a = c.get()
        val et = a.findViewById<EditText>(R.id.etType)
        et.setText(" ")
        a.click(R.id.btnAddType)
        // This toast is compared with literal text, not a string resource.
        assertEquals("Please enter a type", toast())
        assertNull(snap("types").getValue(Any::class.java))
        for (t in listOf("Love", "Hope")) { et.setText(t); a.click(R.id.btnAddType) }
        // The destructuring relies on the children coming back in the order they were added.
        val (love, hope) = all("types", TypeData::class.java)
        assertEquals(listOf("Love", "Hope"), listOf(love.type, hope.type))
        // One quote goes under each type so the delete can be shown to remove only its own type's
        // quotes.
        for (t in listOf(love, hope)) ref("quotes/${t.typeId}/q").setValue(QuoteData("q", "x", "English", t.type, "d"))

        val rv = a.rv(R.id.rvTypes)
        assertEquals("Love", rv.row(0).text(R.id.tvType))
        rv.row(0).tap(R.id.llTypeRowItem)
        val open = a.nextStarted()
        assertEquals(AddQuoteWithTypeActivity::class.java.name, open.started())
        // The row passes both the type's id and its name to the quotes screen.
        assertEquals(listOf(love.typeId, "Love"), listOf(open!!.getStringExtra("typeId"), open.getStringExtra("type")))

        rv.row(0).tap(R.id.btnDeleteType)
        assertEquals(listOf(hope), all("types", TypeData::class.java))
        assertNull(snap("quotes/${love.typeId}").getValue(Any::class.java))
        // The other type's quote must survive the delete.
        assertEquals(1, snap("quotes/${hope.typeId}").children.count())
        assertEquals(1, rv.adapter!!.itemCount)

        // Stopped, the screen no longer follows the database; started again, it does.
        c.pause().stop()
        // Writes a second type while the screen is stopped.
        ref("types/t2").setValue(TypeData("t2", "Joy"))
        idle()
        // The activity's own types list still holds one entry, so no listener updated it while
        // stopped.
        assertEquals(1, a.types!!.size)
        c.restart().resume()
        idle()
        assertEquals(2, rv.adapter!!.itemCount)
    }

    /** Job 16: list/add under quotes/<typeId>, blank rejected; long press -> update (blank keeps dialog) or delete. */
    @Test
    fun quotesOfTypeAddUpdateDelete() {
        clearDatabase()
        // The extras go in through launch's intent-building lambda, the way the types screen sends
        // them.
        val c = launch(AddQuoteWithTypeActivity::class.java) { putExtra("typeId", "t1"); putExtra("type", "Love") }
        val a = c.get()
        assertEquals("Love", a.findViewById<TextView>(R.id.tvQuoteType).text.toString())
        // Clicking with the field untouched must be rejected as blank.
        a.click(R.id.btnAddQuote)
        assertEquals("Please enter a quote", toast())
        assertNull(snap("quotes/t1").getValue(Any::class.java))

        a.type("Be brave")
        a.click(R.id.btnAddQuote)
        val q = all("quotes/t1", QuoteData::class.java).single()
        // With the spinner untouched, the language defaults to "English". The type comes from the
        // extra.
        assertEquals(listOf("Be brave", "English", "Love"), listOf(q.quote, q.language, q.type))
        assertEquals(q, snap("quotes/t1/${q.quoteId}").getValue(QuoteData::class.java))
        val rv = a.rv(R.id.rvQuotes)
        assertEquals("Be brave", rv.row(0).text(R.id.tvQuote))

        // A long press on the row opens the edit dialog, which holds its own quote field and
        // spinner.
        rv.row(0).findViewById<View>(R.id.llQuoteRowItem).performLongClick()
        val d = dialog()!!
        assertTrue(d is androidx.appcompat.app.AlertDialog && d.isShowing)
        d.findViewById<EditText>(R.id.etQuote).setText("  ")
        d.findViewById<View>(R.id.btnUpdateQuote).performClick()
        // A blank update leaves the dialog open and changes nothing.
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.etQuote).setText("Be bold")
        // Position 2 is expected to store "Gujarati".
        d.findViewById<Spinner>(R.id.spnrLanguage).setSelection(2)
        d.findViewById<View>(R.id.btnUpdateQuote).performClick()
        idle()
        assertFalse(d.isShowing)
        val u = all("quotes/t1", QuoteData::class.java).single()
        // The same quoteId shows the update rewrote the record in place instead of adding one.
        assertEquals(listOf(q.quoteId, "Be bold", "Gujarati"), listOf(u.quoteId, u.quote, u.language))
        assertEquals("Be bold", rv.row(0).text(R.id.tvQuote))

        rv.row(0).findViewById<View>(R.id.llQuoteRowItem).performLongClick()
        dialog()!!.findViewById<View>(R.id.btnDeleteQuote).performClick()
        idle()
        assertNull(snap("quotes/t1").getValue(Any::class.java))
        assertEquals(0, rv.adapter!!.itemCount)

        // Stopped, the screen no longer follows the database; started again, it does.
        c.pause().stop()
        // This quote is written while the screen is stopped, so the list must stay empty until
        // restart.
        ref("quotes/t1/q2").setValue(QuoteData("q2", "Be calm", "English", "Love", "d"))
        idle()
        assertEquals(0, rv.adapter!!.itemCount)
        c.restart().resume()
        idle()
        assertEquals("Be calm", rv.row(0).text(R.id.tvQuote))
    }
}
