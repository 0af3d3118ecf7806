package com.fenlevio.quotes365.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

/**
 * A file name no earlier call gave, ending in ext, e.g. ".png".
 */
fun getUniqueFileName(ext: String): String = "Quote_" + UUID.randomUUID() + ext

/**
 * Saves the bitmap in the app's Pictures folder on external storage (under its files folder when
 * none is mounted) and returns the file's path, or "" when it can't be written. A ".png" name is
 * written as PNG, any other as JPEG.
 */
fun saveBitmapToExternalStorage(context: Context, bitmap: Bitmap, fileName: String, quality: Int): String? {
    val folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        ?: File(context.filesDir, Environment.DIRECTORY_PICTURES)
    val file = File(folder, fileName)
    return if (writeBitmap(bitmap, file, quality)) file.absolutePath else ""
}

/**
 * Saves the bitmap as a PNG in the cache's images folder and returns its FileProvider Uri, or null
 * when it can't be written.
 */
fun getCacheImageUri(context: Context, bitmap: Bitmap): Uri? {
    val file = File(File(context.cacheDir, "images"), getUniqueFileName(".png"))
    return if (writeBitmap(bitmap, file, 100)) {
        FileProvider.getUriForFile(context, context.packageName + ".provider", file)
    } else null
}

private fun writeBitmap(bitmap: Bitmap, file: File, quality: Int): Boolean = try {
    file.parentFile?.mkdirs()
    val format = if (file.name.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    file.outputStream().use { bitmap.compress(format, quality, it) }
} catch (e: Exception) {
    e.printStackTrace()
    false
}

fun decodeFilePath(path: String?): Bitmap? = path?.let { BitmapFactory.decodeFile(it) }

/**
 * A file Uri gives its own path. Any other Uri, such as a picked document, is copied into the
 * cache and the copy's path is returned; null when it can't be read.
 */
fun getPathFromUri(context: Context, uri: Uri): String? {
    if (uri.scheme == null || uri.scheme == "file") return uri.path
    return try {
        val file = File(File(context.cacheDir, "picked"), getUniqueFileName("." + getFileExtension(context, uri)))
        file.parentFile?.mkdirs()
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        file.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Returns the path itself when the picture is upright, else the path of an upright copy turned
 * as its EXIF orientation says.
 */
fun getRightAngleImage(path: String): String {
    val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return path
    }
    val bitmap = BitmapFactory.decodeFile(path)
    val matrix = Matrix()
    matrix.postRotate(degrees)
    val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    val file = File.createTempFile("upright", ".jpg")
    return if (writeBitmap(upright, file, 100)) file.absolutePath else path
}

fun getRoundedCornerBitmap(bitmap: Bitmap, radiusPx: Int): Bitmap {
    val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
    Canvas(output).drawRoundRect(rect, radiusPx.toFloat(), radiusPx.toFloat(), paint)
    return output
}

/**
 * The extension for the Uri's MIME type, else the one its name ends in ("" when it has none).
 */
fun getFileExtension(context: Context, uri: Uri): String =
    context.contentResolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString())
