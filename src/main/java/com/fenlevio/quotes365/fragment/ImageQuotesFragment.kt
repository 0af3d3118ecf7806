/*
 * Shows a list of quote images read from the Firebase Realtime Database node "quoteImageList" and
 * lets the user save, share, open or delete each one. Once the view exists, the adapter is built
 * over the shared quoteImageList, and then a value listener starts rebuilding that same list on
 * every database change. Adapter clicks arrive in OnItemClick, which drops repeat clicks, stores
 * the position and picks an action. Save and share first check the write-storage permission, then
 * use Glide to load the bitmap at the stored position. Delete removes the database record first
 * and then the Storage file. The database listener is removed when the view is destroyed.
 */
package com.fenlevio.quotes365.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.ImageSliderActivity
import com.fenlevio.quotes365.activity.base.BasePermissionFragment
import com.fenlevio.quotes365.adapter.ImageListAdapter
import com.fenlevio.quotes365.dialog.DialogHelper
import com.fenlevio.quotes365.listener.OnDialogButtonClickListener
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.listener.PermissionListener
import com.fenlevio.quotes365.models.ImageData
import com.fenlevio.quotes365.utils.Log
import com.fenlevio.quotes365.utils.getCacheImageUri
import com.fenlevio.quotes365.utils.getUniqueFileName
import com.fenlevio.quotes365.utils.saveBitmapToExternalStorage
import com.fenlevio.quotes365.utils.showInterstitialAd
import com.fenlevio.quotes365.utils.showToast

import java.util.ArrayList

/**
 * Implements OnItemClickListener so that ImageListAdapter can report row and button clicks back to
 * this fragment.
 */
class ImageQuotesFragment : BasePermissionFragment(), OnItemClickListener {

    private var adapter: ImageListAdapter? = null
    private var rvImageQuote: RecyclerView? = null
    private var tvNoData: TextView? = null
    /**
     * The same instance is given to the adapter and never reassigned, only cleared and refilled,
     * so a notifyDataSetChanged on the adapter is enough to show new contents.
     */
    private var quoteImageList: ArrayList<ImageData> = ArrayList()
    /**
     * Starting at 0 lets the first click through whenever more than a second has passed since
     * boot, because elapsedRealtime counts from boot.
     */
    private var lastClickTime: Long = 0

    /**
     * Stays -1 until a click is accepted; shareImage and downloadImage index the list with it, so
     * they can run only after OnItemClick has set it, including when they run later from a
     * permission callback.
     */
    private var itemClickedPos: Int = -1
    private var photoURI: Uri? = null

    private var storageReference: StorageReference? = null
    /**
     * Points at the "quoteImageList" node; getImageFromDatabase sets it, and deleteImage and
     * onDestroyView use it with !!.
     */
    private var databaseReference: DatabaseReference? = null
    // Added with the view and removed with it, so a destroyed view holds no listener.
    private var imagesListener: ValueEventListener? = null

    /**
     * Milliseconds that downloadImage waits after a successful save before it dismisses the
     * progress dialog and confirms.
     */
    private val downloadTime: Long = 2000

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_image_quotes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvImageQuote = view.findViewById(R.id.rvImageQuote)
        tvNoData = view.findViewById(R.id.tvNoData)
        // Runs only after both views are found, since the adapter setup and the database callback
        // dereference them with !!.
        initView()
    }

    private fun initView() {
        setImageAdapter()
        // The adapter is attached before the listener, so onDataChange can rely on
        // rvImageQuote.adapter being non-null.
        getImageFromDatabase()
    }

    /**
     * Updates lastClickTime only when at least 1000 ms have passed since the previous recorded
     * time, and tells whether it did; a click within that second is ignored.
     */
    private fun setElapsedTime(): Boolean {
        // Example: with lastClickTime at 5000, a click at 5600 gives 600, which is below 1000 and
        // is rejected; a click at 6000 gives exactly 1000 and is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    private fun setImageAdapter() {
        rvImageQuote!!.setHasFixedSize(true)
        rvImageQuote!!.layoutManager = LinearLayoutManager(activity)
        // The adapter receives the shared list and this fragment as its click listener.
        adapter = ImageListAdapter(activity!!, quoteImageList, this)
        rvImageQuote!!.adapter = adapter
    }

    override fun OnItemClick(view: View, position: Int) {
        // The check covers every clickable view, so tapping share and then save within a second
        // drops the second tap.
        if (!setElapsedTime()) return
        // Stored before dispatching because share and save read it later, possibly after a
        // permission prompt.
        itemClickedPos = position
        when (view.id) {
            R.id.ivDownload -> {
                downloadQuoteImage()
            }
            R.id.ivShare -> {
                shareQuoteImage()
            }
            R.id.llImageListRowItem -> {
                val intent = Intent(activity, ImageSliderActivity::class.java)
                // The full list and the position are passed so the slider can start at the tapped
                // image.
                intent.putExtra("imageList", quoteImageList)
                intent.putExtra("currentPosition", position)
                startActivity(intent)
            }

            R.id.ivDelete -> {
                deleteImage(position)
            }
        }
    }

    override fun OnItemLongClick(view: View, position: Int) {
    }

    private fun shareQuoteImage() {
        // Once the permission is granted, sharing starts at once; otherwise the request below
        // carries the tag "gallery".
        if (isPermissionGranted(activity!!, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            shareImage()
        } else {
            askForPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                object : PermissionListener {
                    override fun permissionGranted(permission: String, tag: String) {
                        Log.e("Granted : $permission")
                        // The tag passed with the request comes back here, and only "gallery"
                        // starts the share.
                        if (tag == "gallery") shareImage()
                    }

                    override fun permissionDenied(permission: String) {
                        Log.e("Denied : $permission")
                    }

                    override fun permissionForeverDenied(permission: String) {
                        Log.e("Forever Denied : $permission")
                        // After a permanent denial the user is sent to the settings screen, along
                        // with an explanatory message.
                        openSettingsApp(activity!!, getString(R.string.permission_denied_message))
                    }

                    override fun permissionSettingDialogClosed(permission: String) {}
                }, "gallery"
            )
        }
    }

    private fun shareImage() {
        // The URL is read when the share runs, using the position stored by the last accepted
        // click.
        val url = quoteImageList[itemClickedPos].url
        Glide.with(this).asBitmap().load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The bitmap is written to the cache and turned into a URI; if no URI comes
                    // back, nothing is shared and no message is shown.
                    getCacheImageUri(activity!!, bitmap)?.let { uri ->
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        shareIntent.type = "image/png"
                        val chooser = Intent.createChooser(shareIntent, null)
                        // Opens the chooser only if some activity can handle it; otherwise a toast
                        // is shown.
                        if (chooser.resolveActivity(activity!!.packageManager) != null) {
                            activity!!.startActivity(chooser)
                        } else {
                            showToast(
                                this@ImageQuotesFragment,
                                "Error Occurred Please Try Again"
                            )
                        }
                    }
                }

                // No bitmap is kept beyond onResourceReady, so there is nothing to release here.
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
    }

    private fun downloadQuoteImage() {
        if (isPermissionGranted(activity!!, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            downloadImage()
        } else {
            askForPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                object : PermissionListener {
                    override fun permissionGranted(permission: String, tag: String) {
                        Log.e("Granted : $permission")
                        // Same flow as sharing: only the "gallery" tag from this request leads to
                        // a save.
                        if (tag == "gallery") downloadImage()
                    }

                    override fun permissionDenied(permission: String) {
                        Log.e("Denied : $permission")
                    }

                    override fun permissionForeverDenied(permission: String) {
                        Log.e("Forever Denied : $permission")
                        openSettingsApp(activity!!, getString(R.string.permission_denied_message))
                    }

                    override fun permissionSettingDialogClosed(permission: String) {}
                }, "gallery"
            )
        }
    }


    private fun downloadImage() {
        // The dialog is dismissed in the delayed callback when the save returned a non-empty path,
        // or at once when the picture can't be loaded or saved.
        showProgressDialog()
        val url = quoteImageList[itemClickedPos].url
        Glide.with(this).asBitmap().load(url)
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    // Saves at quality 100 under a unique name ending in ".png"; a null or empty
                    // return counts as a failure.
                    val path = saveBitmapToExternalStorage(
                        activity!!, bitmap, getUniqueFileName(
                            ".png"
                        ), 100
                    )
                    if (!path.isNullOrEmpty()) {
                        // Keep the progress dialog up briefly before confirming the save
                        Handler().postDelayed({
                            dismissProgressDialog()
                            // The user may have left the screen meanwhile.
                            if (!isAdded) return@postDelayed
                            showToast(activity!!, getString(R.string.image_saved_successfully))
                            showInterstitialAd()
                        }, downloadTime)
                    } else {
                        dismissProgressDialog()
                        showToast(this@ImageQuotesFragment, getString(R.string.generic_server_error))
                    }
                }

                // Also dismisses the dialog opened in downloadImage, so a failed load doesn't
                // leave it on screen.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    dismissProgressDialog()
                    showToast(this@ImageQuotesFragment, getString(R.string.generic_server_error))
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
    }

    private fun getImageFromDatabase() {
        // The dialog stays up until the first snapshot arrives or the read is cancelled.
        showProgressDialog()
        val firebaseStorage = FirebaseStorage.getInstance()
        storageReference = firebaseStorage.reference
        databaseReference = FirebaseDatabase.getInstance().getReference("quoteImageList")
        imagesListener = databaseReference!!.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                dismissProgressDialog()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The listener stays attached while the view lives and fires again on every change
                // under "quoteImageList", so the list is rebuilt from scratch each time rather than
                // appended to.
                quoteImageList.clear()
                for (child in dataSnapshot.children) {
                    // Firebase maps each child onto ImageData; each child becomes one row, in
                    // snapshot order until the reverse below.
                    val imageData: ImageData? = child.getValue(ImageData::class.java)
                    quoteImageList.add(imageData!!)
                }
                if (quoteImageList.size > 0) {
                    // Show the newest images first
                    quoteImageList.reverse()
                    tvNoData!!.visibility = View.GONE
                } else {
                    tvNoData!!.visibility = View.VISIBLE
                }
                // The adapter holds the same list, so one full refresh picks up the cleared,
                // refilled and reversed contents, an empty list included.
                rvImageQuote!!.adapter!!.notifyDataSetChanged()
                dismissProgressDialog()
            }
        })
    }

    override fun onDestroyView() {
        // Removed before super so that later changes cannot reach tvNoData or rvImageQuote once
        // the view is gone.
        imagesListener?.let { databaseReference!!.removeEventListener(it) }
        super.onDestroyView()
    }

    /**
     * The row is looked up by position when the dialog opens, so a list refreshed meanwhile can't
     * switch it.
     */
    private fun deleteImage(position: Int) {
        val data = quoteImageList[position]
        DialogHelper.showDialog(activity!!,
            "",
            getString(R.string.want_to_delete_this_image),
            true,
            getString(R.string.yes),
            getString(R.string.cancel),
            object : OnDialogButtonClickListener {
                override fun onDialogButtonClicked(view: View) {
                    // The database record is deleted by its id first, and only if that succeeds is
                    // the Storage file deleted by its URL; the value listener then rebuilds the
                    // list without the row.
                    databaseReference!!.child(data.id)
                        .removeValue { error: DatabaseError?, ref: DatabaseReference? ->
                            if (error == null) {
                                FirebaseStorage.getInstance().getReferenceFromUrl(data.url).delete()
                                    .addOnSuccessListener {
                                        showToast(
                                            this@ImageQuotesFragment,
                                            getString(R.string.image_deleted_successfully)
                                        )
                                    }
                                    .addOnFailureListener {
                                        // Reached only when the database record is already gone
                                        // and the Storage delete fails.
                                        showToast(
                                            this@ImageQuotesFragment,
                                            getString(R.string.err_image_cant_delete)
                                        )
                                    }
                            } else {
                                showToast(this@ImageQuotesFragment, getString(R.string.err_image_cant_delete))
                            }
                        }
                }
            }, object : OnDialogButtonClickListener {
                // The cancel button has no action of its own here.
                override fun onDialogButtonClicked(view: View) {

                }
            }
        )
    }
}
