/*
 * Serializable image record for Firebase; its annotation makes Firebase ignore database fields
 * that have no matching property.
 */
package com.fenlevio.quotes365.models

import com.google.firebase.database.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class ImageData(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var date: String = ""
): Serializable
