/*
 * Lets the user pick one image, preview it, upload it to Firebase Storage and record it in the
 * Realtime Database. Clicks route to the picker, the image list screen or the upload. The picker
 * result sets mFileUri and mFilePath: the path feeds the background preview and the URI feeds the
 * upload. The upload chains putFile, the download URL fetch and a database write under a pushed
 * key, all sharing one failure listener. initView must run from onCreate before any click, because
 * it sets the storageReference that the upload dereferences.
 */
package com.fenlevio.quotes365.activity

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatPermissionActivity
import com.fenlevio.quotes365.models.ImageData
import com.fenlevio.quotes365.utils.Constants
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.getCurrentDate
import com.fenlevio.quotes365.utils.getFileExtension
import com.fenlevio.quotes365.utils.getPathFromUri
import com.fenlevio.quotes365.utils.getRightAngleImage
import com.fenlevio.quotes365.utils.decodeFilePath
import com.fenlevio.quotes365.utils.showToast

class UploadImageActivity : BaseAppCompatPermissionActivity(), View.OnClickListener {

    /**
     * Local file path resolved from the picked URI; used only to build the preview.
     */
    var mFilePath = ""
    /**
     * Content URI of the picked image; null means nothing is selected, and it is cleared again
     * after a fully successful upload.
     */
    var mFileUri: Uri? = null
    var storageReference: StorageReference? = null


    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.btnChooseImage -> {
                choosePhotoFromGallery()
            }
            R.id.btnViewImage -> {
                val myIntent = Intent(this, ShowImagesActivity::class.java)
                startActivity(myIntent)
            }
            R.id.btnUploadImage -> {
                uploadImageToFirebaseStorage()
            }
        }
    }

    private fun choosePhotoFromGallery() {
        // Both branches use the same request code, so onActivityResult handles either picker in
        // the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Storage Access Framework
            var intent = Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.type = "image/*"; // Search only images.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            // The request code must match the check in onActivityResult.
            startActivityForResult(intent, Constants.ActivityRequest.REQUEST_CODE_GALLERY);
        } else { // Gallery picker for older versions
            val galleryIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(galleryIntent, Constants.ActivityRequest.REQUEST_CODE_GALLERY)
        }
    }

    private fun initView() {
        bannerAd(this, findViewById(R.id.adView))
        initActionBar(getString(R.string.title_upload_image), true)
        storageReference = FirebaseStorage.getInstance().reference
        findViewById<Button>(R.id.btnChooseImage).setOnClickListener(this)
        findViewById<Button>(R.id.btnUploadImage).setOnClickListener(this)
        findViewById<Button>(R.id.btnViewImage).setOnClickListener(this)
    }

    /**
     * Rotation runs off the main thread; if it throws, the original path is kept, so a preview is
     * still shown, just unrotated.
     */
    private fun setCapturedImage(imagePath: String) {
        object : AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg voids: Void?): String? {
                try {
                    return getRightAngleImage(imagePath)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    return imagePath
                }
            }

            /**
             * Runs on the main thread, so the ImageView can be updated here.
             */
            override fun onPostExecute(imagePath: String?) {
                super.onPostExecute(imagePath)
                val bitmap = decodeFilePath(imagePath)
                findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
            }
        }.execute()


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and other request codes are ignored, which leaves any earlier
        // selection in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.ActivityRequest.REQUEST_CODE_GALLERY) {
                try {
                    if (data != null) {
                        if (data.data != null) {
                            val attachUri = data.data
                            // If no path resolves, the !! throws and the catch below logs it
                            // before mFileUri is set, so the old selection stays.
                            mFilePath = attachUri?.let { getPathFromUri(this@UploadImageActivity, it) }!!

                            mFileUri = data.data
                            setCapturedImage(mFilePath)
                        }
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_image)
        initView()
    }

    private fun uploadImageToFirebaseStorage() {
        if (mFileUri != null) {
            showProgressDialog()
            // Object name is the current millis plus the extension, e.g. 1234567890123.jpg.
            // Any failing step closes the progress and shows the error.
            val showFailure = OnFailureListener { e ->
                dismissProgressDialog()
                showToast(this, e.message.toString())
            }
            // storageReference is set in initView, so this relies on onCreate having run.
            val fileReference = storageReference!!.child("All_Quote_Images/" + System.currentTimeMillis() + "." + getFileExtension(this@UploadImageActivity, mFileUri!!))
            fileReference.putFile(mFileUri!!)
                .addOnSuccessListener { taskSnapshot ->

                    val path = mFileUri?.path!!
                    // Keeps the text after the last slash of the URI path: for example,
                    // "/document/image:42" gives "image:42". This is stored as the record's file
                    // name.
                    val fileName = path.substring(mFileUri?.path!!.lastIndexOf("/") + 1)


                    fileReference.downloadUrl.addOnSuccessListener { uri ->
                        var imageURl = uri.toString()
                        val currentDate= getCurrentDate()
                        var imageDataBase = FirebaseDatabase.getInstance().getReference("quoteImageList")
                        // push() creates a new unique child key, so each upload gets its own
                        // record instead of overwriting one.
                        var uploadId = imageDataBase.push().key!!
                        val data = ImageData(uploadId,fileName,imageURl,currentDate)
                        imageDataBase.child(uploadId).setValue(data).addOnSuccessListener {
                            // The success toast waits for the setValue write above.
                            dismissProgressDialog()
                            showToast(this, getString(R.string.image_uploaded_successfully))
                            // Clearing the URI and the preview means a second click shows the
                            // select-image error instead of uploading the same file again.
                            mFileUri = null
                            findViewById<ImageView>(R.id.imageView).setImageBitmap(null)
                        }.addOnFailureListener(showFailure)

                    }.addOnFailureListener(showFailure)
                }
                .addOnFailureListener(showFailure)
                .addOnProgressListener { taskSnapshot -> }

        } else {
            showToast(this, getString(R.string.err_select_image))
        }
    }
}
