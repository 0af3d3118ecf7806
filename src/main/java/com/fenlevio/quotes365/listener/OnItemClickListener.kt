/*
 * Reports taps and long presses on an item, along with its position.
 */
package com.fenlevio.quotes365.listener

import android.view.View

interface OnItemClickListener {
    fun OnItemClick(view: View, position: Int)
    fun OnItemLongClick(view: View, position: Int)
}
