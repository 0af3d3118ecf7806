/*
 * Formats the current time in the default locale and time zone as day-month-year with a 12-hour
 * clock and an AM/PM marker, and prints the result to standard output.
 */
package com.fenlevio.quotes365.utils

import java.text.SimpleDateFormat
import java.util.Date

fun getCurrentDate(): String {
    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a")
    val date = Date()
    val convertedDate = simpleDateFormat.format(date)
    println(" Current DATE is  $convertedDate")
    return convertedDate
}
