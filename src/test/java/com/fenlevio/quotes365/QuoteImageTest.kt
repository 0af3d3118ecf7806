/*
 * Drives the quote image editor and the custom-quote form under Robolectric. The editor helper
 * starts the editor, with or without a quote extra, and lays its window out at 480 by 800 pixels
 * so the card has a real size to draw and save. Tests tap the styling, gallery, download and share
 * controls. They then check the card's colours, radius and font, the bitmap set on it, the PNGs
 * written to the Pictures folder and the intents started. Permission prompts are answered by
 * calling the activity's result callback directly, after granting the permission on the
 * application when the answer is yes.
 */
package com.fenlevio.quotes365

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenlevio.quotes365.activity.AddCustomQuoteActivity
import com.fenlevio.quotes365.activity.QuoteImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Tests call answer() only right after a tap that made a permission request, since it reads that
 * request.
 */
@RunWith(RobolectricTestRunner::class)
class QuoteImageTest {
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Typed as TextView, which also covers EditText fields such as etQuote.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)

    /**
     * A null quote leaves the extra out entirely, which the tests expect to show the typing field.
     */
    private fun editor(quote: String? = "Q") = start(QuoteImageActivity::class.java) { quote?.let { putExtra("quote", it) } }.also {
        // Measures and lays out the decor view by hand at 480 by 800; without this pass the views
        // keep a zero size.
        it.window.decorView.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY))
        it.window.decorView.layout(0, 0, 480, 800)
    }

    /**
     * Decodes a saved file back into a Bitmap for pixel checks.
     */
    private fun png(f: File) = f.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Answers the activity's last permission request. */
    private fun answer(a: Activity, perm: String, granted: Boolean) {
        // Read before answering, because its request code must be passed back to the callback.
        val req = shadowOf(a).lastRequestedPermission
        // Discards the permission screen intent the request started, so later
        // nextStartedActivityForResult checks see only what the answer causes.
        shadowOf(a).nextStartedActivityForResult
        assertEquals(perm, req.requestedPermissions[0])
        // Granted on the application before the callback, so a later permission check in the
        // activity passes.
        if (granted) shadowOf(app).grantPermissions(perm)
        // Passes 0 or -1 for the one permission in the request.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        idle()
    }

    /** Job 14: author + quote typed -> editor intent with both, which shows them read-only. */
    @Test
    fun customQuoteOpensEditorShowingIt() {
        val add = start(AddCustomQuoteActivity::class.java)
        add.findViewById<EditText>(R.id.etAuthorName).setText("Ada")
        add.findViewById<EditText>(R.id.etQuote).setText("Be kind")
        // Go starts the editor with both texts as extras.
        add.click(R.id.btnGo)
        val intent = add.nextStarted()!!
        assertEquals(QuoteImageActivity::class.java.name, intent.component!!.className)
        assertEquals("Be kind", intent.getStringExtra("quote"))
        assertEquals("Ada", intent.getStringExtra("authorName"))
        // Builds the editor from that exact intent.
        val ed = Robolectric.buildActivity(QuoteImageActivity::class.java, intent).setup().get()
        assertEquals("Be kind", ed.text(R.id.tvQuote).text.toString())
        assertEquals("Ada", ed.text(R.id.tvAuthorName).text.toString())
        assertEquals(View.VISIBLE, ed.text(R.id.tvAuthorName).visibility)
        // With a quote given, the typing field and Done are hidden.
        assertEquals(View.GONE, ed.text(R.id.etQuote).visibility)
        assertEquals(View.GONE, ed.findViewById<View>(R.id.btnDone).visibility)
    }

    /** Job 8: with no quote passed the editor is shown, and Done puts its text on the picture read-only. */
    @Test
    fun editorWithoutQuoteTypesItAndDone() {
        val ed = editor(null)
        assertEquals(View.VISIBLE, ed.text(R.id.etQuote).visibility)
        ed.text(R.id.etQuote).text = "Typed"
        // Done copies the field into the quote label, then hides both the field and the button.
        ed.click(R.id.btnDone)
        assertEquals("Typed", ed.text(R.id.tvQuote).text.toString())
        assertEquals(listOf(View.GONE, View.GONE), listOf(ed.text(R.id.etQuote).visibility, ed.findViewById<View>(R.id.btnDone).visibility))
    }

    /** Job 8: background colour, text colour from the list, square/rounded, script font. */
    @Test
    fun stylingChangesTheCard() {
        val ed = editor()
        val card = ed.findViewById<CardView>(R.id.cvQuoteImage)
        // defaultColor of the card's ColorStateList is the colour it shows in its normal state.
        val bg = card.cardBackgroundColor.defaultColor
        // The test only requires the colour to change; it does not fix the new value.
        ed.click(R.id.ivColorPicker)
        assertNotEquals(bg, card.cardBackgroundColor.defaultColor)

        // Row 2 of the colour list must set the quote text to entry 2 of the androidcolors array.
        ed.findViewById<RecyclerView>(R.id.rvTextColor).row(2).findViewById<View>(R.id.llColor).performClick()
        assertEquals(ed.resources.getIntArray(R.array.androidcolors)[2], ed.text(R.id.tvQuote).currentTextColor)

        // Square and rounded toggle each other. Square gives radius 0, and rounded restores the
        // _16sdp dimension.
        ed.click(R.id.ivSquare)
        assertEquals(View.GONE, ed.findViewById<View>(R.id.ivSquare).visibility)
        assertEquals(View.VISIBLE, ed.findViewById<View>(R.id.ivRoundSquare).visibility)
        assertEquals(0f, card.radius, 0f)
        ed.click(R.id.ivRoundSquare)
        assertEquals(View.VISIBLE, ed.findViewById<View>(R.id.ivSquare).visibility)
        assertEquals(View.GONE, ed.findViewById<View>(R.id.ivRoundSquare).visibility)
        assertEquals(ed.resources.getDimension(R.dimen._16sdp), card.radius, 0f)

        ed.click(R.id.ivText)
        // Compared by identity with the font loaded from R.font.greatvibes_regular.
        assertSame(ResourcesCompat.getFont(ed, R.font.greatvibes_regular), ed.text(R.id.tvQuote).typeface)
    }

    /** Job 8: gallery permission granted -> picker 103 -> EXIF-rotated JPEG becomes the upright background. */
    @Test
    fun galleryPictureBecomesUprightBackground() {
        val ed = editor()
        ed.click(R.id.ivGallery)
        // Once the grant is answered, the picker must be ACTION_OPEN_DOCUMENT, started for result
        // with code 103.
        answer(ed, READ_EXTERNAL_STORAGE, true)
        val pick = shadowOf(ed).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertEquals(103, pick.requestCode)
        val jpeg = File.createTempFile("pic", ".jpg")
        // Writes a blank 40 by 20 JPEG to a temp file.
        jpeg.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 means a 90-degree clockwise turn, so an upright result swaps the
        // sides to 20 by 40.
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // Delivers the file Uri as the picker's result.
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        val iv = ed.findViewById<ImageView>(R.id.ivQuoteImage)
        // Waits until a drawable is set before reading its size.
        waitFor { iv.drawable != null }
        val bmp = (iv.drawable as BitmapDrawable).bitmap
        assertEquals(20, bmp.width)
        assertEquals(40, bmp.height)
    }

    /** Job 8 rule: gallery permission denied -> nothing; denied for good -> settings dialog. */
    @Test
    fun galleryPermissionRefused() {
        val ed = editor()
        // Rationale true makes the denial a plain refusal, so neither the picker nor a dialog
        // follows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        ed.click(R.id.ivGallery)
        answer(ed, READ_EXTERNAL_STORAGE, false)
        assertNull(shadowOf(ed).nextStartedActivityForResult)
        assertNull(dialog())
        // Rationale false makes the denial final, so a dialog appears instead of the picker.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false)
        ed.click(R.id.ivGallery)
        answer(ed, READ_EXTERNAL_STORAGE, false)
        assertNull(shadowOf(ed).nextStartedActivityForResult)
        assertNotNull(dialog())
    }

    /** Job 8: download asks WRITE, saves a PNG with the toast; rounded corners clear, square opaque. */
    @Test
    fun downloadSavesPngRoundedOrSquare() {
        val ed = editor()
        // Local helper for later downloads once the permission is held: with no prompt, the file
        // is there after idle.
        fun download(): Bitmap {
            val before = savedPictures().toSet()
            ed.click(R.id.ivDownload)
            idle()
            return png((savedPictures() - before).single())
        }
        // The first tap only asks; nothing is written until the grant is answered.
        val before = savedPictures().toSet()
        ed.click(R.id.ivDownload)
        assertEquals(before, savedPictures().toSet())
        answer(ed, WRITE_EXTERNAL_STORAGE, true)
        val rounded = png((savedPictures() - before).single())
        assertEquals(ed.getString(R.string.image_saved_successfully), toast())
        // The corner pixel is fully transparent (alpha 0) on the rounded card, and the centre is
        // opaque (alpha 255).
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)))
        assertEquals(255, Color.alpha(rounded.getPixel(rounded.width / 2, rounded.height / 2)))
        // After switching to square, the corner pixel is opaque too.
        ed.click(R.id.ivSquare)
        assertEquals(255, Color.alpha(download().getPixel(0, 0)))
    }

    /** Job 8: share (permission granted) -> chooser with a FileProvider content Uri of the picture as it is now, no saved toast. */
    @Test
    fun shareSendsProviderUri() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val ed = editor()
        // A download comes first, then square. A corner alpha of 255 in the shared file shows that
        // share renders the card as it is now.
        ed.click(R.id.ivDownload)
        ed.click(R.id.ivSquare)
        val before = savedPictures().toSet()
        // Clears the download's toasts, so the null check below sees only what share shows.
        ShadowToast.reset()
        ed.click(R.id.ivShare)
        assertEquals(255, Color.alpha(png((savedPictures() - before).single()).getPixel(0, 0)))
        val chooser = ed.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.fenlevio.quotes365.provider", uri.authority)
        assertNull(toast())
    }
}
