/*
 * Shows quote images in a swipeable pager and lets the user page through them, share or save the
 * one on screen, or delete it. The list and starting index come in as intent extras and feed an
 * ImageSliderAdapter on the ViewPager. currentPosition follows the selected page, and share, save
 * and delete all read it. Share and save first check the storage write permission and, if needed,
 * ask for it with the tag "gallery", going on only when a grant with that tag comes back. Delete
 * removes the database record, then the storage file, and then rebuilds the pager from the shorter
 * list.
 */
package com.fenlevio.quotes365.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatPermissionActivity
import com.fenlevio.quotes365.activity.base.BasePermissionFragment
import com.fenlevio.quotes365.adapter.ImageSliderAdapter
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.listener.OnDialogButtonClickListener
import com.fenlevio.quotes365.listener.PermissionListener
import com.fenlevio.quotes365.models.ImageData
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.getCacheImageUri
import com.fenlevio.quotes365.utils.getUniqueFileName
import com.fenlevio.quotes365.utils.saveBitmapToExternalStorage
import com.fenlevio.quotes365.utils.showInterstitialAd
import com.fenlevio.quotes365.utils.showToast
import com.fenlevio.quotes365.utils.Log
import kotlinx.android.synthetic.main.activity_image_slider.*

class ImageSliderActivity : BaseAppCompatPermissionActivity(), View.OnClickListener {

    // Time of the last accepted guarded click, in elapsedRealtime milliseconds; it starts at zero,
    // so the first guarded click is accepted once the device has been up for over a second.
    private var lastClickTime: Long = 0
    // Delay in milliseconds between a successful save and the moment the progress dialog is
    // dismissed and the toast and ad are shown.
    private val downloadTime: Long = 2000
    // Images shown by the pager and handed to the adapter; set from the intent extras in initView
    // and shortened by refreshImages after a delete.
    private var quoteImageList = ArrayList<ImageData>()
    // Index of the page on screen, kept in step by onPageSelected and read by share, download and
    // delete.
    private var currentPosition = 0
    private var imageSliderAdapter: ImageSliderAdapter? = null
    // Points at the quoteImageList node of the Firebase Realtime Database, whose children are
    // keyed by each image's id.
    private var databaseReference: DatabaseReference? = null

    private var photoURI: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        initView()
    }

    private fun initView() {
        bannerAd(this, adView)

        // Expects an imageList extra holding an ArrayList of ImageData and an int currentPosition;
        // with no extras at all the list stays empty and the position stays 0.
        intent.extras?.let {
            quoteImageList = it.getSerializable("imageList") as ArrayList<ImageData>
            currentPosition = it.getInt("currentPosition")
        }

        databaseReference = FirebaseDatabase.getInstance().getReference("quoteImageList")
        // The delete button is shown only when the build is "staging"
        if ("prod" == "staging") {
            ivDelete.visibility = View.VISIBLE
        } else {
            ivDelete.visibility = View.GONE
        }
        // This activity is the one listener for all six buttons and dispatches on the view id in
        // onClick.
        ivDelete.setOnClickListener(this)
        ivShare.setOnClickListener(this)
        ivDownload.setOnClickListener(this)
        ivClose.setOnClickListener(this)
        ivPreviousImage.setOnClickListener(this)
        ivNextImage.setOnClickListener(this)
        setImageSliderAdapter()
    }

    // Close, delete, share and download pass through the one-second click guard; the arrow buttons
    // skip it and move the pager one page with smooth scrolling. ViewPager clamps the requested
    // item to its page range, so an arrow pressed at either end leaves the page unchanged.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivClose -> {
                if (!setElapsedTime()) return
                finish()
            }
            R.id.ivDelete -> {
                if (!setElapsedTime()) return
                deleteImage()
            }
            R.id.ivShare -> {
                if (!setElapsedTime()) return
                shareQuoteImage()
            }
            R.id.ivDownload -> {
                if (!setElapsedTime()) return
                downloadQuoteImage()
            }
            R.id.ivPreviousImage -> {
                vpQuoteImages.setCurrentItem(vpQuoteImages.getCurrentItem() - 1, true);
            }
            R.id.ivNextImage -> {
                vpQuoteImages.setCurrentItem(vpQuoteImages.getCurrentItem() + 1, true);
            }

        }
    }

    // Records the click time only if at least 1000 ms have passed since the last recorded click,
    // and tells whether it did; a click within that second is ignored.
    private fun setElapsedTime(): Boolean {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    // Builds the adapter over quoteImageList and attaches it, moves to the starting page, then
    // installs the listener that keeps currentPosition and the arrow buttons in step.
    private fun setImageSliderAdapter() {
        imageSliderAdapter = ImageSliderAdapter(this, quoteImageList)
        vpQuoteImages.adapter = imageSliderAdapter
        // The starting page is set before the listener is added, so onPageSelected fires only on
        // later page changes; the listener is called once below to set the starting page's arrows.
        vpQuoteImages.currentItem = currentPosition
        vpQuoteImages?.let {
            val pageChangeListener = object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    currentPosition = position;
                    if (position == 0) {
                        ivPreviousImage.visibility = View.INVISIBLE
                    } else {
                        ivPreviousImage.visibility = View.VISIBLE
                    }
                    // Example: with 5 images, page 0 hides the previous arrow and page 4 hides the
                    // next arrow, while pages 1 to 3 show both. INVISIBLE rather than GONE keeps
                    // the arrows' space in the layout.
                    if (position < vpQuoteImages.adapter!!.count - 1) {
                        ivNextImage.visibility = View.VISIBLE
                    } else {
                        ivNextImage.visibility = View.INVISIBLE
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            }
            it.addOnPageChangeListener(pageChangeListener)
            pageChangeListener.onPageSelected(currentPosition)
        }
    }

    // Asks for confirmation in a dialog with an empty title. The cancel listener does nothing, so
    // only the positive button starts the removal.
    private fun deleteImage() {
        val message = getString(R.string.want_to_delete_this_image)
        val positiveText = getString(R.string.yes)
        val negativeText = getString(R.string.cancel)
        DialogHelper.showDialog(
                this,
                "",
                message,
                true,
                positiveText,
                negativeText,
                object : OnDialogButtonClickListener {
                    override fun onDialogButtonClicked(view: View) {
                        // The database record is removed first. The storage file is deleted only
                        // if that succeeds, and the list is refreshed only after both succeed. The
                        // page is taken now, as the user may page on before the removal completes.
                        val position = currentPosition
                        // The record is addressed by the image's id under quoteImageList; the
                        // completion callback gets a null error on success.
                        databaseReference!!.child(quoteImageList[position].id).removeValue { error, _ ->
                            if (error == null) {
                                // The storage reference is built from the image's stored url, so
                                // that url has to be a Firebase Storage URL.
                                val storage: StorageReference =
                                        FirebaseStorage.getInstance().getReferenceFromUrl(quoteImageList[position].url)
                                storage.delete().addOnSuccessListener {
                                    showToast(
                                            this@ImageSliderActivity,
                                            this@ImageSliderActivity.getString(
                                                    R.string.image_deleted_successfully
                                            )
                                    )
                                    // Puts currentPosition back to the captured page, so that
                                    // refreshImages removes the deleted entry and not a page the
                                    // user moved to in the meantime.
                                    currentPosition = position
                                    refreshImages()
                                }.addOnFailureListener { // Uh-oh, an error occurred!
                                    showToast(
                                            this@ImageSliderActivity,
                                            this@ImageSliderActivity.getString(
                                                    R.string.err_image_cant_delete
                                            )
                                    )
                                }
                            } else {
                                showToast(this@ImageSliderActivity, getString(R.string.err_image_cant_delete))
                            }
                        }
                    }
                },
                object : OnDialogButtonClickListener {
                    override fun onDialogButtonClicked(view: View) {
                    }
                }
        )
    }

    // With the permission already granted the image is shared at once. Otherwise the request goes
    // through askForPermission, and sharing waits for the grant callback.
    private fun shareQuoteImage() {
        if (BasePermissionFragment.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareImage()
        } else {
            askForPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    object : PermissionListener {
                        override fun permissionDenied(permission: String) {
                            Log.e("Denied : $permission")
                        }

                        // When the user has denied the permission for good, openSettingsApp is
                        // given the permission_denied_message text, since the app can no longer
                        // ask for it.
                        override fun permissionForeverDenied(permission: String) {
                            Log.e("Forever Denied : $permission")
                            openSettingsApp(
                                    this@ImageSliderActivity,
                                    getString(R.string.permission_denied_message))
                        }

                        override fun permissionGranted(permission: String, tag: String) {
                            Log.e("Granted : $permission")
                            // The request was sent with the tag "gallery", so only a grant
                            // carrying that tag leads on to sharing.
                            if (tag == "gallery") {
                                shareImage()
                            }
                        }

                        override fun permissionSettingDialogClosed(permission: String) {

                        }
                    },
                    "gallery")
        }
    }

    // Glide loads the current image's url as a Bitmap. When it is ready, getCacheImageUri turns it
    // into a Uri, which goes as EXTRA_STREAM in an ACTION_SEND intent of type image/png wrapped in
    // a chooser. A null Uri ends the share with no message, and a chooser with no target shows a
    // toast. The image shared is the one on screen when the click happened.
    private fun shareImage() {
        Glide.with(this).asBitmap().load(quoteImageList[currentPosition].url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                val photoURI = getCacheImageUri(this@ImageSliderActivity, bitmap)
                if (photoURI != null) {
                    val share = Intent()
                    share.action = Intent.ACTION_SEND
                    share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.putExtra(Intent.EXTRA_STREAM, photoURI)
                    share.type = "image/png"
                    val shareIntent = Intent.createChooser(share, null)
                    if (shareIntent.resolveActivity(packageManager) != null) {
                        startActivity(shareIntent)
                    } else {
                        showToast(
                                this@ImageSliderActivity,
                                "Error Occurred Please Try Again"
                        )
                    }
                }
            }

            // The bitmap is kept in no field, so there is nothing to release when Glide clears the
            // load.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    // Follows the same permission path as shareQuoteImage, with the same tag, but ends in
    // downloadImage.
    private fun downloadQuoteImage() {
        if (BasePermissionFragment.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadImage()
        } else {
            askForPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    object : PermissionListener {
                        override fun permissionDenied(permission: String) {
                            Log.e("Denied : $permission")
                        }

                        override fun permissionForeverDenied(permission: String) {
                            Log.e("Forever Denied : $permission")
                            openSettingsApp(
                                    this@ImageSliderActivity,
                                    getString(R.string.permission_denied_message)
                            )
                        }

                        override fun permissionGranted(permission: String, tag: String) {
                            Log.e("Granted : $permission")
                            if (tag == "gallery") {
                                downloadImage()
                            }
                        }

                        override fun permissionSettingDialogClosed(permission: String) {

                        }
                    },
                    "gallery")
        }
    }

    private fun downloadImage() {
        // The progress dialog is shown before loading starts and is dismissed on the delayed path
        // below, or at once when the picture can't be loaded or saved.
        showProgressDialog()
        Glide.with(this).asBitmap().load(quoteImageList[currentPosition].url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                // Writes the bitmap as a PNG at quality 100 under a unique name from
                // getUniqueFileName; a null or empty returned path counts as a failure.
                val mOutputImageFullPath = saveBitmapToExternalStorage(
                        this@ImageSliderActivity,
                        bitmap,
                        fileName = getUniqueFileName(".png"),
                        quality = 100
                )
                // When the save returns a non-empty path, the dialog is dismissed and the toast and
                // interstitial ad shown after downloadTime (2000 ms); else it closes with an error.
                if (!mOutputImageFullPath.isNullOrEmpty()) {
                    // Handler() binds to the looper of the calling thread. Glide delivers
                    // onResourceReady on the main thread, so the delayed block runs there too.
                    Handler().postDelayed({
                        dismissProgressDialog()
                        showToast(this@ImageSliderActivity, this@ImageSliderActivity.getString(R.string.image_saved_successfully))
                        showInterstitialAd()
                    }, downloadTime)
                } else {
                    dismissProgressDialog()
                    showToast(this@ImageSliderActivity, getString(R.string.generic_server_error))
                }
            }

            // A failed load also dismisses the dialog and shows the generic error, so a load error
            // never leaves the progress dialog open.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                dismissProgressDialog()
                showToast(this@ImageSliderActivity, getString(R.string.generic_server_error))
            }

            override fun onLoadCleared(placeholder: Drawable?) {
            }
        })
    }

    // Removes the entry at currentPosition, so callers must first set currentPosition to the
    // deleted page. A new adapter is then built over the shorter list, and the old one is
    // replaced.
    private fun refreshImages() {
        quoteImageList.removeAt(currentPosition)
        if (quoteImageList.size > 0) {
            imageSliderAdapter = ImageSliderAdapter(this, quoteImageList)
            vpQuoteImages.adapter = imageSliderAdapter
            // Deleting the last image steps back to the new last one.
            if (currentPosition > quoteImageList.size - 1) {
                // Example: with 3 images and page 2 deleted, 2 are left and currentPosition goes
                // from 2 to 1. If page 1 of 3 is deleted instead, currentPosition stays 1 and now
                // shows the image that was third.
                currentPosition = quoteImageList.size - 1
            }
            vpQuoteImages.currentItem = currentPosition
            // Applies the same arrow rule as onPageSelected to the new position, so the buttons
            // match the rebuilt pager.
            if (currentPosition == 0) {
                ivPreviousImage.visibility = View.INVISIBLE
            } else {
                ivPreviousImage.visibility = View.VISIBLE
            }
            if (currentPosition < vpQuoteImages.adapter!!.count - 1) {
                ivNextImage.visibility = View.VISIBLE
            } else {
                ivNextImage.visibility = View.INVISIBLE
            }
        } else {
            // With no images left, the activity closes.
            finish()
        }
    }
}
