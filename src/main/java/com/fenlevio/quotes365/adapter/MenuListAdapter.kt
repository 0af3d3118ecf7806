/*
 * Shows each MenuData name as a row in a RecyclerView and passes taps on the row layout to the
 * OnItemClickListener given at construction, along with the row's adapter position.
 * onCreateViewHolder inflates a row and gives it that listener, and onBindViewHolder fills the row
 * from items by position.
 */
package com.fenlevio.quotes365.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.MenuData

class MenuListAdapter(
    val context: Context,
    val items: ArrayList<MenuData>,
    var itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<MenuListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View, var clickListener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        fun bindItems(data: MenuData, context: Context) {
            itemView.findViewById<TextView>(R.id.tvMenu).text = data.name
            itemView.findViewById<LinearLayout>(R.id.llMenuItem).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The position is read when the tap happens rather than saved at bind time, so it
            // follows the row if items move.
            clickListener.OnItemClick(v!!, adapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.adapter_menu_list, parent, false)
        return ViewHolder(view, itemClickListener)
    }
}
