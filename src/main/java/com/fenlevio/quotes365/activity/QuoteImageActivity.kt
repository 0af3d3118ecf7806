/*
 * Builds a shareable quote picture from a coloured or photo background and saves or shares it as a
 * PNG. init fills the quote from the launching intent, or shows an editor when there are no
 * extras, then wires every toolbar button to onClick. A gallery pick returns through
 * onActivityResult into setCapturedImage, which rotates the image off the main thread and then
 * records mainImageHeight, the limit the text watcher uses to stop editing. Download and share
 * first check storage permission, then call convertQuoteToImage, which draws rlQuoteImage into a
 * bitmap, saves it and stores photoURI. shareImage reads photoURI, so the conversion must finish
 * before the share intent is built.
 */
package com.fenlevio.quotes365.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatPermissionActivity
import com.fenlevio.quotes365.adapter.ColorListAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.listener.PermissionListener
import com.fenlevio.quotes365.utils.Constants
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.showInterstitialAd
import com.fenlevio.quotes365.utils.showToast
import com.fenlevio.quotes365.utils.hideKeyboard
import com.fenlevio.quotes365.utils.decodeFilePath
import com.fenlevio.quotes365.utils.getPathFromUri
import com.fenlevio.quotes365.utils.getRightAngleImage
import com.fenlevio.quotes365.utils.getRoundedCornerBitmap
import com.fenlevio.quotes365.utils.getUniqueFileName
import com.fenlevio.quotes365.utils.saveBitmapToExternalStorage
import com.fenlevio.quotes365.utils.Log

import kotlinx.android.synthetic.main.activity_quote_image.*

import java.io.File
import java.util.Random

/**
 * Receives toolbar clicks through onClick and colour-swatch clicks through OnItemClick.
 */
class QuoteImageActivity : BaseAppCompatPermissionActivity(), View.OnClickListener, OnItemClickListener {

    /**
     * Assigned only after a gallery image has been decoded.
     */
    private lateinit var imgBitmap: Bitmap
    private var mFileUri: Uri? = null
    private var quote: String = ""
    private var authorName: String = ""
    private var mFilePath: String = ""
    private var isCamera: Boolean = false
    /**
     * A value of 1 saves the bitmap with rounded corners, and any other value saves it square. The
     * round and square buttons switch between 1 and 2.
     */
    private var shapeType: Int = 1
    /**
     * Content URI of the most recently saved PNG, written by convertQuoteToImage and sent by
     * shareImage.
     */
    private var photoURI: Uri? = null
    /**
     * The current random background, also used as the fill beneath the view when it is captured.
     */
    private var bgColor: Int = 0
    /**
     * A value of 1 marks a download, which shows a toast and an interstitial after saving, and 2
     * marks a share, which shows neither.
     */
    private var imageType: Int = 0
    private val mRandom = Random(System.currentTimeMillis())
    /**
     * Height of rlQuoteImage taken at the first image pick. Later picks reuse it, because by then
     * the image view may already have been resized.
     */
    private var mainLayoutHeight: Int = 0
    /**
     * How tall the quote layout may grow before editing is disabled; it stays 0 until a background
     * image has been laid out.
     */
    private var mainImageHeight: Int = 0
    /**
     * Indexed by the adapter position passed to OnItemClick.
     */
    private lateinit var colorList: IntArray


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quote_image)
        init()
    }


    private fun init() {

        initActionBar(getString(R.string.title_quote_image), true)
        // No extras means the user types the quote; extras with no "quote" key give an empty
        // quote.
        val bundle = intent.extras
        if (bundle != null) {
            quote = bundle.getString("quote", "")
            authorName = bundle.getString("authorName", "")
            tvQuote.text = quote
            // The author line is removed from layout when it is empty, so it leaves no gap.
            if (authorName.isNotEmpty()) {
                tvAuthorName.text = authorName
                tvAuthorName.visibility = View.VISIBLE
            } else {
                tvAuthorName.visibility = View.GONE
            }
            // A quote passed in is shown read-only, so the editor and its Done button are hidden.
            etQuote.visibility = View.GONE
            btnDone.visibility = View.GONE
        } else {
            etQuote.visibility = View.VISIBLE
        }

        bannerAd(this, adView)
        ivShare.setOnClickListener(this)
        ivDownload.setOnClickListener(this)
        ivColorPicker.setOnClickListener(this)
        ivGallery.setOnClickListener(this)
        ivSquare.setOnClickListener(this)
        ivRoundSquare.setOnClickListener(this)
        ivText.setOnClickListener(this)
        btnDone.setOnClickListener(this)
        // The cursor is visible only while the editor has focus, and convertQuoteToImage also
        // hides it so it does not appear in the capture.
        etQuote.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            etQuote.isCursorVisible = hasFocus
        }
        etQuote.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Stop editing once the quote layout grows beyond the background image
                if (ivQuoteImage.drawable != null) {
                    // For example, with mainImageHeight 900, a layout 950 high disables the editor
                    // and one 880 high keeps it enabled. The check runs only while a background
                    // image is set, so a plain colour has no limit.
                    etQuote.isEnabled = rlQuoteImage.height <= mainImageHeight
                }
            }

        })

        // Each launch starts with a fresh random background.
        setQuoteBgColor()

        colorList = resources.getIntArray(R.array.androidcolors)
        rvTextColor.setHasFixedSize(true)
        val mHorizontalLayout = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvTextColor.layoutManager = mHorizontalLayout
        // Passing this as the listener routes swatch taps to OnItemClick with their position.
        val colorListAdapter = ColorListAdapter(this, colorList, this)
        rvTextColor.adapter = colorListAdapter

    }

    /**
     * Straightens the picked photo on a background task, then shows it and sizes the image view on
     * the main thread.
     */
    private fun setCapturedImage(imagePath: String) {

        @SuppressLint("StaticFieldLeak")
        val photoEditTaskAsync = object : AsyncTask<Void, Void, String>() {

            override fun doInBackground(vararg params: Void?): String? {
                return try {
                    getRightAngleImage(imagePath)
                } catch (th: Throwable) {
                    th.printStackTrace()
                    imagePath
                }
            }

            override fun onPostExecute(imagePath: String?) {

                super.onPostExecute(imagePath)
                val mainImageViewWidth = rlQuoteImage.width
                // Set only on the first pick, so the reference height does not follow an image
                // view that an earlier pick resized.
                if (mainLayoutHeight == 0) {
                    mainLayoutHeight = rlQuoteImage.height
                }
                Log.e("W-H", mainImageViewWidth.toString() + "-" + mainLayoutHeight)
                // A null decode result throws here, on the main thread.
                imgBitmap = decodeFilePath(imagePath)!!
                ivQuoteImage.setImageBitmap(imgBitmap)
                llQuoteImage.setBackgroundColor(Color.BLACK)

                // Size the image view against the quote layout once it has been measured
                ivQuoteImage.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val imageWidth = ivQuoteImage.measuredWidth
                        val imageHeight = ivQuoteImage.measuredHeight


                        val drawable: Drawable = ivQuoteImage.drawable
                        if (drawable != null) {
                            val imageActualWidth = drawable.intrinsicWidth
                            val imageActualHeight = drawable.intrinsicHeight

                            Log.e("Image Height:", imageActualHeight.toString() + "")
                            Log.e("ImageView Height:", imageHeight.toString() + "")

                            // For example, with mainLayoutHeight 800 and a view measured at 600: a
                            // drawable 700 high fits, so the view is forced to 800 and
                            // mainImageHeight becomes 800. A drawable 1200 high takes the
                            // wrap-content branch, where mainImageHeight takes the 600 measured in
                            // this pass.
                            if (mainLayoutHeight >= imageHeight && imageActualHeight <= mainLayoutHeight) {
                                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainLayoutHeight)
                                mainImageHeight = mainLayoutHeight
                                ivQuoteImage.layoutParams = layoutParams
                            } else {
                                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                mainImageHeight = imageHeight
                                ivQuoteImage.layoutParams = layoutParams
                            }
                        }
                        ivQuoteImage.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    }

                })
            }
        }

        photoEditTaskAsync.execute()
    }

    private fun choosePhotoFromGallery() {

        // KitKat and later use the document picker and older versions use the media pick, and both
        // reply with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            // The request code must match the check in onActivityResult.
            startActivityForResult(intent, Constants.ActivityRequest.REQUEST_CODE_GALLERY)
        } else {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, Constants.ActivityRequest.REQUEST_CODE_GALLERY)
        }
    }

    /**
     * Asks for read permission only when it is missing. The "gallery" tag passed here is the one
     * the granted callback checks before opening the picker.
     */
    private fun openGallery() {
        if (isPermissionGranted(this@QuoteImageActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
            choosePhotoFromGallery()
        } else {
            askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, object : PermissionListener {
                override fun permissionGranted(permission: String, tag: String) {
                    Log.e("Granted : $permission")
                    if (tag == "gallery") {
                        choosePhotoFromGallery()
                    }
                }

                override fun permissionForeverDenied(permission: String) {
                    Log.e("Forever Denied : $permission")
                    // A permanent denial sends the user to the app settings with an explanation,
                    // while a plain denial is only logged.
                    openSettingsApp(this@QuoteImageActivity, getString(R.string.permission_denied_message))
                }

                override fun permissionDenied(permission: String) {
                    Log.e("Denied : $permission")
                }

                override fun permissionSettingDialogClosed(permission: String) {

                }

            }, "gallery")
        }
    }

    /**
     * Captures the quote layout as it is now, saves it and records its shareable URI, so it must
     * run on the main thread after layout.
     */
    private fun convertQuoteToImage() {

        with(etQuote) {
            isCursorVisible = false
        }

        var savedImagePath: String? = null

        // Captures at the layout's current pixel size, and a width or height of 0 makes
        // createBitmap throw.
        val bitmap = getBitmapFromView(rlQuoteImage, bgColor)
        if (shapeType == 1) {
            // Radius 40 is passed to getRoundedCornerBitmap, so the saved corners follow the
            // rounded-card choice.
            savedImagePath = saveBitmapToExternalStorage(this, getRoundedCornerBitmap(bitmap, 40), getUniqueFileName(".png"), 100)
        } else {
            savedImagePath = saveBitmapToExternalStorage(this, bitmap, getUniqueFileName(".png"), 100)
        }
        // A null saved path throws here. The toast and the ad appear only for downloads.
        if (savedImagePath!!.isNotEmpty() && imageType == 1) {
            showToast(this@QuoteImageActivity, getString(R.string.image_saved_successfully))
            showInterstitialAd()
        }
        // The authority is the package name plus ".provider", and FileProvider requires it to
        // match a provider declared for the app.
        photoURI = FileProvider.getUriForFile(this@QuoteImageActivity, applicationContext.packageName + ".provider", File(savedImagePath))
    }

    private fun downloadQuoteImage() {

        // Same flow as openGallery, with write permission. The same "gallery" tag is passed and
        // checked, so conversion runs once the permission is granted.
        if (isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            convertQuoteToImage()
        } else {
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermissionListener {
                override fun permissionGranted(permission: String, tag: String) {
                    Log.e("Granted : $permission")
                    if (tag == "gallery") {
                        convertQuoteToImage()
                    }
                }

                override fun permissionForeverDenied(permission: String) {
                    Log.e("Forever Denied : $permission")
                    openSettingsApp(this@QuoteImageActivity, getString(R.string.permission_denied_message))
                }

                override fun permissionDenied(permission: String) {
                    Log.e("Denied : $permission")
                }

                override fun permissionSettingDialogClosed(permission: String) {

                }

            }, "gallery")
        }
    }

    private fun shareImage() {
        // Setting 2 before converting skips the download toast and ad.
        imageType = 2
        // The picture is saved anew, so the share shows it as it is now.
        convertQuoteToImage()
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "image/*"
        sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
        // Shows a chooser every time, so the user picks the target app for the saved PNG.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_image)))
    }

    private fun shareQuoteImage() {

        // Write permission is needed because sharing saves the image first.
        if (isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareImage()
        } else {
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermissionListener {
                override fun permissionGranted(permission: String, tag: String) {
                    Log.e("Granted : $permission")
                    if (tag == "gallery") {
                        shareImage()
                    }
                }

                override fun permissionForeverDenied(permission: String) {
                    Log.e("Forever Denied : $permission")
                    openSettingsApp(this@QuoteImageActivity, getString(R.string.permission_denied_message))
                }

                override fun permissionDenied(permission: String) {
                    Log.e("Denied : $permission")
                }

                override fun permissionSettingDialogClosed(permission: String) {

                }

            }, "gallery")
        }
    }

    /**
     * The card, outer layout and quote layout all get the same colour so no edges show. bgColor
     * also fills the captured bitmap.
     */
    private fun setQuoteBgColor() {
        bgColor = getRandomColor()
        cvQuoteImage.setCardBackgroundColor(bgColor)
        llQuoteImage.setBackgroundColor(bgColor)
        rlQuoteImage.setBackgroundColor(bgColor)
    }

    /**
     * Filling with defaultColor before drawing makes any transparent parts of the view come out in
     * that colour in the PNG instead of transparent.
     */
    private fun getBitmapFromView(view: View, defaultColor: Int): Bitmap {

        val bitmap = Bitmap.createBitmap(view.width, view.height,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(defaultColor)
        view.draw(canvas)
        return bitmap
    }

    private fun getRandomColor(): Int {
        val random = Random()
        // Alpha is always 255, so the colour is opaque. Each channel is 0 to 255 inclusive, from a
        // new Random on each call.
        return Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256))
    }

    private fun generateRandomColor(): Int {
        val mRed = Color.red(Color.WHITE)
        val mGreen = Color.green(Color.WHITE)
        val mBlue = Color.blue(Color.WHITE)

        val red = (mRed + mRandom.nextInt(256)) / 2
        val green = (mGreen + mRandom.nextInt(256)) / 2
        val blue = (mBlue + mRandom.nextInt(256)) / 2

        return Color.rgb(red, green, blue)
    }

    override fun OnItemClick(view: View, position: Int) {

        when (view.id) {

            R.id.llColor -> {
                // position comes from the adapter built on colorList, so it indexes the same
                // array. The editor is recoloured too while visible, so typed text matches the
                // shown quote.
                tvQuote.setTextColor(colorList[position])
                if (etQuote.visibility == View.VISIBLE) {
                    etQuote.setTextColor(colorList[position])
                }
            }
        }
    }

    override fun OnItemLongClick(view: View, position: Int) {

    }


    override fun onClick(v: View?) {
        // btnDone is matched by its resource id, and the image buttons by their view ids.
        when (v!!.id) {
            ivDownload.id -> {
                // Every capture path clears isCamera, and only a download sets imageType to 1.
                isCamera = false
                imageType = 1
                downloadQuoteImage()
            }
            ivGallery.id -> {
                isCamera = false
                openGallery()
            }
            ivShare.id -> {
                isCamera = false
                shareQuoteImage()
            }
            ivColorPicker.id -> {
                // Drop the background image, so the new colour shows.
                ivQuoteImage.setImageDrawable(null)
                setQuoteBgColor()
            }
            ivRoundSquare.id -> {

                shapeType = 1
                ivSquare.visibility = View.VISIBLE
                ivRoundSquare.visibility = View.GONE
                // The card is rounded to 16sdp on screen, while the saved file is rounded
                // separately through shapeType.
                cvQuoteImage.radius = resources.getDimension(R.dimen._16sdp)
            }
            ivSquare.id -> {
                shapeType = 2
                ivSquare.visibility = View.GONE
                ivRoundSquare.visibility = View.VISIBLE
                cvQuoteImage.radius = 0f
            }
            ivText.id -> {
                // Switches the quote to the script font, and nothing here switches it back.
                tvQuote.typeface = ResourcesCompat.getFont(this, R.font.greatvibes_regular)!!
            }
            R.id.btnDone -> {
                hideKeyboard(this)
                // Copy the edited text into the quote shown on the image that gets captured, which
                // is then read-only like a quote passed in.
                quote = etQuote.text.toString()
                tvQuote.text = quote
                etQuote.visibility = View.GONE
                btnDone.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Only successful gallery replies that carry data are handled. A path that cannot be
        // resolved throws inside the try and is only logged, so the background stays unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.ActivityRequest.REQUEST_CODE_GALLERY && data != null) {
            try {
                if (data.data != null) {
                    mFilePath = getPathFromUri(this@QuoteImageActivity, data.data!!)!!
                    mFileUri = data.data
                    setCapturedImage(mFilePath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
