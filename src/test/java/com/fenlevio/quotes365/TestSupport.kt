/*
 * Helpers for Robolectric tests that launch activities, drain the main looper, read the latest
 * toast or dialog, and seed the in-memory database and storage with quote and image records.
 * Seeding and clearing write at once; `idle` or `waitFor` then runs the posted listener callbacks
 * that screens react to.
 */
package com.fenlevio.quotes365

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.fenlevio.quotes365.models.ImageData
import com.fenlevio.quotes365.models.QuoteListData
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * A getter, so each use reads the current test's application rather than one kept from an earlier
 * test.
 */
val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done] holds, letting background work (Glide, AsyncTask) finish. */
fun waitFor(done: () -> Boolean) {
    // Up to 300 rounds of idling plus a 20 ms sleep gives about six seconds before the test fails.
    repeat(300) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/** FileProvider caches its roots for the JVM, but each test has new app folders. */
fun freshProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

fun <T : Activity> launch(type: Class<T>, extras: Intent.() -> Unit = {}): ActivityController<T> {
    // Clearing the cached roots first makes FileProvider resolve paths under this test's app
    // folders.
    freshProviderRoots()
    // setup() runs create, start and resume; the idle afterwards delivers posted database
    // callbacks before the test looks at the screen.
    return Robolectric.buildActivity(type, Intent(app, type).apply(extras)).setup().also { idle() }
}

fun <T : Activity> start(type: Class<T>, extras: Intent.() -> Unit = {}): T = launch(type, extras).get()

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

/** The laid-out row at [position]. */
fun RecyclerView.row(position: Int): View {
    // Laying out at 480 by 4000 pixels binds the visible rows; a position that does not fit has no
    // holder, and the !! then throws.
    measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 480, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun ref(path: String) = FirebaseDatabase.getInstance().getReference(path)

fun clearDatabase() {
    listOf("quotesList", "quoteImageList", "types", "quotes").forEach { ref(it).removeValue() }
    // Removing the nodes queues deliveries to listeners; idling runs them before the next step.
    idle()
}

fun seedQuote(quote: String): QuoteListData {
    // Push keys sort after earlier ones, so seeded quotes come back in the order they were made.
    val id = ref("quotesList").push().key!!
    return QuoteListData(id, quote, "English", "17-12-2026 10:00 AM").also { ref("quotesList").child(id).setValue(it) }
}

fun pngFile(color: Int = Color.RED, width: Int = 40, height: Int = 30): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return File.createTempFile("seed", ".png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** Puts a picture in storage and its record under quoteImageList, as the upload screen does. */
fun seedImage(name: String, color: Int = Color.RED): ImageData {
    val stored = FirebaseStorage.getInstance().reference.child("All_Quote_Images/$name.png")
    stored.putFile(Uri.fromFile(pngFile(color)))
    val id = ref("quoteImageList").push().key!!
    // putFile copies the bytes before returning, so the download URL is already available here.
    return ImageData(id, name, stored.downloadUrl.result.toString(), "17-12-2026").also {
        ref("quoteImageList").child(id).setValue(it)
    }
}

fun savedPictures(): List<File> =
    app.getExternalFilesDir("Pictures")?.listFiles()?.filter { it.name.endsWith(".png") }.orEmpty()
