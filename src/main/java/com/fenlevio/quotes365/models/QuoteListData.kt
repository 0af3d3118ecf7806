/*
 * Has the same fields as QuoteData minus type, and each field defaults to empty.
 */
package com.fenlevio.quotes365.models

data class QuoteListData(
    var quoteId: String = "",
    var quote: String = "",
    var language: String = "",
    var date: String = ""
)
