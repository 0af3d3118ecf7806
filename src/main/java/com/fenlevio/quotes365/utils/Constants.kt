/*
 * Groups shared keys and codes: preference keys, request codes, Firebase database and storage
 * paths, intent extra names, navigation menu ids and build flavor and type names. The nested
 * objects only namespace the constants, so callers write, for example,
 * Constants.IntentKey.EXTRA_QUOTE.
 */
package com.fenlevio.quotes365.utils

object Constants {
    object SharedPrefKey {
        const val PREF_DEVICE_TOKEN = "deviceToken"
    }

    /**
     * The permission and activity request codes all differ, so the result callbacks can tell the
     * requests apart by code alone.
     */
    object PermissionRequest {
        const val STORAGE_PERMISSION_CODE: Int = 1001
    }

    object ActivityRequest {


        const val REQUEST_CODE_APP_UPDATE: Int = 101
        const val REQUEST_CODE_GALLERY: Int = 103
        const val REQUEST_CODE_CAMERA: Int = 104
    }

    object Firebase {

        const val DATABASE_QUOTE_LIST: String ="quotesList"
        const val DATABASE_QUOTE_IMAGE_LIST: String = "quoteImageList"
        /**
         * The trailing slash lets a file name be appended directly to form a storage path.
         */
        const val STORAGE_ALL_QUOTE_IMAGES: String = "All_Quote_Images/"
    }

    /**
     * Extra names have to match exactly between the sender and the receiver of an intent, so
     * change both sides together.
     */
    object IntentKey{
        const val EXTRA_QUOTE = "quote"
        const val EXTRA_AUTHOR_NAME = "authorName"
        const val EXTRA_CURRENT_POSITION = "currentPosition"
        const val EXTRA_IMAGE_LIST = "imageList"
    }

    object IntentValue{
        const val EXTRA_FROM_CATEGORY = "fromCategory"
        const val EXTRA_FROM_SEARCH = "fromSearch"
    }

    /**
     * Menu items are identified by these string ids rather than by resource ids, so each one must
     * stay unique.
     */
    object NavigationMenu{

        const val MENU_SHARE_APP = "share-app"
        const val MENU_CREATE_QUOTE = "create-quote"
        const val MENU_ADD_QUOTE = "add-quote"
        const val MENU_UPLOAD_IMAGE = "upload-image"
        const val MENU_ABOUT_APP = "about-app"
        const val MENU_RATE_APP = "rate-app"
    }

    const val AES_PASSWORD_KEY = "YOUR_AES_PASSWORD_KEY"

    const val BUILD_FLAVOR_STAGING: String = "staging"
    const val BUILD_FLAVOR_PROD: String = "prod"
    const val BUILD_TYPE_DEBUG: String = "debug"
    const val BUILD_TYPE_RELEASE: String = "release"
    const val APP_SPOT_URL = "gs://your-project-id.appspot.com"
}
