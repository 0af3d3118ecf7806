/*
 * Pairs a type id with its type string, both empty by default.
 */
package com.fenlevio.quotes365.models

data class TypeData(
    var typeId: String = "",
    var type: String = ""
)
