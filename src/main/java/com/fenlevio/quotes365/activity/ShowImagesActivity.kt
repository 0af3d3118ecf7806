/*
 * Lists the quote images stored under the "quoteImageList" database node and lets the user open,
 * share, save or delete each one. A value listener added in onCreate refills quoteImageList and
 * rebuilds the adapter on every change, and onDestroy removes it. Taps on rows and row buttons
 * arrive through OnItemClick, which records the position in itemClickedPos and then routes by the
 * tapped view's id. Share and save check the storage write permission first and ask for it when
 * needed. They then read the bitmap already drawn in that row and write it out as a PNG. Share
 * hands the file to a chooser, while save confirms with a toast and an interstitial ad.
 */
package com.fenlevio.quotes365.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatPermissionActivity
import com.fenlevio.quotes365.activity.base.BasePermissionFragment
import com.fenlevio.quotes365.adapter.ImageListAdapter
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.listener.OnDialogButtonClickListener
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.listener.PermissionListener
import com.fenlevio.quotes365.models.ImageData
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.showInterstitialAd
import com.fenlevio.quotes365.utils.showToast
import com.fenlevio.quotes365.utils.saveBitmapToExternalStorage
import com.fenlevio.quotes365.utils.getUniqueFileName
import com.fenlevio.quotes365.utils.Log

import kotlinx.android.synthetic.main.activity_show_images.*
import kotlinx.android.synthetic.main.layout_image_list.view.*

import java.io.File

/**
 * Serves as the adapter's OnItemClickListener, so every tap on a row or on a row button comes back
 * into this screen.
 */
class ShowImagesActivity : BaseAppCompatPermissionActivity(), OnItemClickListener {

    /**
     * Points at the quoteImageList node. It is set in onCreate and used again for deletes and for
     * removing the listener.
     */
    private var databaseReference: DatabaseReference? = null
    private var quoteImageList = arrayListOf<ImageData>()
    private var adapter: ImageListAdapter? = null
    /**
     * Content URI of the last shared PNG, kept after shareImage returns.
     */
    private var photoURI: Uri? = null
    // The tapped row, whose picture share and download take, possibly after a permission answer.
    private var itemClickedPos = -1
    // Added in onCreate and removed in onDestroy, so a destroyed screen holds no listener.
    private var imagesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_images)
        bannerAd(this, adView)
        initActionBar(getString(R.string.bottom_nav_image), true)
        // Lays the rows out as a vertical list. Fixed size tells the RecyclerView that adapter
        // changes don't alter its own dimensions.
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        // The progress dialog stays up until the first snapshot or a cancellation arrives.
        showProgressDialog()
        databaseReference = FirebaseDatabase.getInstance().getReference("quoteImageList")
        // addValueEventListener returns the listener it was given, so keeping it here lets
        // onDestroy remove that same object.
        imagesListener = databaseReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each change delivers the whole list again
                quoteImageList.clear()
                for (data in snapshot.children) {
                    // Each child is mapped onto ImageData, and a child that maps to null throws at
                    // the !!.
                    val imageData = data.getValue(ImageData::class.java)!!
                    quoteImageList.add(imageData)
                }
                // A new adapter is built on each change instead of notifying the old one. It wraps
                // the same list object and uses this screen as its click listener.
                adapter = ImageListAdapter(applicationContext, quoteImageList, this@ShowImagesActivity)
                recyclerView!!.adapter = adapter
                dismissProgressDialog()
            }

            // On a cancelled read the list is left as it was, which is empty before the first
            // snapshot, and only the progress dialog goes away.
            override fun onCancelled(databaseError: DatabaseError) {
                dismissProgressDialog()
            }
        })
    }

    override fun onDestroy() {
        // The listener is removed before teardown so later database changes no longer call into
        // this activity.
        imagesListener?.let { databaseReference!!.removeEventListener(it) }
        super.onDestroy()
    }

    /**
     * Routes by the id of the tapped view: the row itself, or its share, download or delete icon.
     * Any other id only updates itemClickedPos.
     */
    override fun OnItemClick(view: View, position: Int) {
        itemClickedPos = position
        when (view.id) {

            R.id.llImageListRowItem -> {
                val intent = Intent(this, ImageSliderActivity::class.java)
                // The slider receives the whole list and the start index so it can page to
                // neighbours. For example, tapping the third row passes currentPosition 2.
                intent.putExtra("imageList", quoteImageList)
                intent.putExtra("currentPosition", position)
                startActivity(intent)
            }

            R.id.ivShare -> {
                shareQuoteImage()
            }

            R.id.ivDownload -> {
                downloadQuoteImage()
            }

            R.id.ivDelete -> {
                deleteImage(position)
            }
        }
    }

    /**
     * Long presses are ignored.
     */
    override fun OnItemLongClick(view: View, position: Int) {

    }

    /**
     * Asks for confirmation first. The database record is removed by id, and the storage file is
     * deleted only after that removal reports no error. If the record removal fails, the file is
     * kept and the can't-delete toast is shown.
     */
    private fun deleteImage(position: Int) {
        // The entry is looked up when the dialog opens, so a list refreshed meanwhile can't switch it.
        val selectedImage = quoteImageList[position]
        // The dialog has an empty title, can be cancelled, and offers Yes and Cancel. Only the Yes
        // listener does any work.
        DialogHelper.showDialog(this, "", getString(R.string.want_to_delete_this_image), true, getString(R.string.yes),
                getString(R.string.cancel), object : OnDialogButtonClickListener {
            override fun onDialogButtonClicked(view: View) {
                // The record's key is the image's id, so the removal targets the child named by
                // it.
                databaseReference!!.child(selectedImage.id).removeValue(object : DatabaseReference.CompletionListener {
                    override fun onComplete(databaseError: DatabaseError?, ref: DatabaseReference) {
                        if (databaseError == null) {
                            // The storage reference is rebuilt from the stored url. The on-screen
                            // list isn't touched here, because the value listener refreshes it
                            // once the record is gone.
                            val mStorageRef = FirebaseStorage.getInstance().getReferenceFromUrl(selectedImage.url)
                            mStorageRef.delete()
                                    .addOnSuccessListener {
                                        showToast(this@ShowImagesActivity, getString(R.string.image_deleted_successfully))
                                    }
                                    .addOnFailureListener {
                                        showToast(this@ShowImagesActivity, getString(R.string.err_image_cant_delete))
                                    }
                        } else {
                            showToast(this@ShowImagesActivity, getString(R.string.err_image_cant_delete))
                        }
                    }
                })
            }
        }, object : OnDialogButtonClickListener {
            override fun onDialogButtonClicked(view: View) {
            }
        })
    }

    private fun shareQuoteImage() {
        // When the permission is already held, sharing happens at once. Otherwise it waits for the
        // permission result.
        if (BasePermissionFragment.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareImage()
        } else {
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermissionListener {
                override fun permissionGranted(permission: String, tag: String) {
                    Log.e("Granted : $permission")
                    // The tag passed to askForPermission below comes back here, and only a
                    // "gallery" grant leads on to sharing.
                    if (tag == "gallery") {
                        shareImage()
                    }
                }

                override fun permissionDenied(permission: String) {
                    Log.e("Denied : $permission")
                }

                override fun permissionForeverDenied(permission: String) {
                    Log.e("Forever Denied : $permission")
                    // After a permanent denial the user is sent toward the app settings with an
                    // explanation.
                    openSettingsApp(this@ShowImagesActivity, getString(R.string.permission_denied_message))
                }

                override fun permissionSettingDialogClosed(permission: String) {

                }
            }, "gallery")
        }
    }

    /**
     * The picture shown in the tapped row. This throws ClassCastException if the row's ivQuote
     * holds any drawable other than a BitmapDrawable.
     */
    private fun tappedRowBitmap(): Bitmap =
        (recyclerView.findViewHolderForAdapterPosition(itemClickedPos)!!.itemView.ivQuote.drawable as BitmapDrawable).bitmap

    private fun shareImage() {
        val bitmap = tappedRowBitmap()
        // Saved at quality 100 under a unique .png name. A null path throws at the !! below before
        // any intent is built.
        val path = saveBitmapToExternalStorage(this, bitmap, getUniqueFileName(".png"), 100)
        // The authority must match a FileProvider declared as "$packageName.provider", or
        // getUriForFile throws IllegalArgumentException.
        photoURI = FileProvider.getUriForFile(this, "$packageName.provider", File(path!!))
        val share = Intent(Intent.ACTION_SEND)
        // The wildcard image type lets any app that accepts images appear in the chooser.
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_STREAM, photoURI)
        startActivity(Intent.createChooser(share, getString(R.string.share_image)))
    }

    private fun downloadQuoteImage() {
        // Uses the same permission gate as sharing, but leads to downloadImage.
        if (BasePermissionFragment.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadImage()
        } else {
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermissionListener {
                override fun permissionGranted(permission: String, tag: String) {
                    Log.e("Granted : $permission")
                    if (tag == "gallery") {
                        downloadImage()
                    }
                }

                override fun permissionDenied(permission: String) {
                    Log.e("Denied : $permission")
                }

                override fun permissionForeverDenied(permission: String) {
                    Log.e("Forever Denied : $permission")
                    openSettingsApp(this@ShowImagesActivity, getString(R.string.permission_denied_message))
                }

                override fun permissionSettingDialogClosed(permission: String) {

                }
            }, "gallery")
        }
    }

    private fun downloadImage() {
        val bitmap = tappedRowBitmap()
        // Performs the same save as sharing, but the file stays on the device instead of being
        // sent anywhere.
        val pathOfSavedImage = saveBitmapToExternalStorage(this, bitmap, getUniqueFileName(".png"), 100)
        // The toast and the interstitial ad follow only when the helper returns a non-empty path.
        if (pathOfSavedImage?.isNotEmpty()!!) {
            showToast(this, getString(R.string.image_saved_successfully))
            showInterstitialAd()
        }
    }
}
