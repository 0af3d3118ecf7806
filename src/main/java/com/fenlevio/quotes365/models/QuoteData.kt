/*
 * Value class for a quote with its id, language, type and date, all empty by default.
 */
package com.fenlevio.quotes365.models

data class QuoteData(
    var quoteId: String = "",
    var quote: String = "",
    var language: String = "",
    var type: String = "",
    var date: String = ""
)
