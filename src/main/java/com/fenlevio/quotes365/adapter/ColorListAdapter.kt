/*
 * Shows each int in the array as a colored circle in a RecyclerView list and reports taps to the
 * given listener with the tapped row's position. onCreateViewHolder inflates a row and hands the
 * adapter's listener to the holder. onBindViewHolder passes the color at that position to
 * bindItems, which paints the circle and makes the holder the click handler.
 */
package com.fenlevio.quotes365.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.listener.OnItemClickListener

import kotlinx.android.synthetic.main.adapter_color_list.view.*

class ColorListAdapter(val context: Context, val items: IntArray,
    var itemClickListener: OnItemClickListener)
    : RecyclerView.Adapter<ColorListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.items.size
    }

    // Each int in items is used directly as an ARGB color value for the circle's fill.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position],context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.adapter_color_list,parent,false)
        return ViewHolder(v, this.itemClickListener)
    }

    class ViewHolder(itemView: View, clickListener: OnItemClickListener) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * The holder keeps its own reference, so reassigning the adapter's itemClickListener later
         * only reaches holders created after that.
         */
        var clickListener: OnItemClickListener = clickListener

        fun bindItems(data: Int,context: Context) {
            customView(itemView.llColor,data)
            itemView.llColor.setOnClickListener(this)
        }
        // Paints the view as a filled, outlined circle of the given color
        fun customView(v: View,backgroundColor: Int) {
            // A fresh drawable on each bind means recycled rows never share one background.
            val circle = GradientDrawable()
            circle.shape = GradientDrawable.OVAL
            circle.setColor(backgroundColor)
            // An outline keeps a colour that matches the page, such as white, in sight.
            circle.setStroke(2, ContextCompat.getColor(v.context, R.color.textSecondary))
            v.background = circle
        }
        override fun onClick(view: View?) {
            // adapterPosition gives the row's current place in the adapter, so the listener can
            // index items with it.
            clickListener.OnItemClick(view!!, adapterPosition)
        }
    }
}
