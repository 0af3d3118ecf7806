/*
 * Menu entry that pairs a name with a slug, both empty by default.
 */
package com.fenlevio.quotes365.models

data class MenuData(
    var name: String = "",
    var slug: String = ""
)
