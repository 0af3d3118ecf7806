/*
 * Lists TypeData entries as rows, each with a delete button, and reports taps on the row or the
 * button to one OnItemClickListener. Both views call the same onClick with the row's adapter
 * position. The listener has to check the clicked view's id to know whether the row was chosen or
 * its delete button was pressed.
 */
package com.fenlevio.quotes365.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.TypeData

class TypeListAdapter(
    val context: Context,
    var items: List<TypeData>,
    var itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<TypeListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View, var clickListener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        fun bindItems(data: TypeData, context: Context) {
            itemView.findViewById<TextView>(R.id.tvType).text = data.type
            itemView.findViewById<Button>(R.id.btnDeleteType).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.llTypeRowItem).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is read when the tap happens, so it gives the row's place in items
            // at that moment rather than at bind time.
            clickListener.OnItemClick(v!!, adapterPosition)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.adapter_type_list, parent, false)
        return ViewHolder(view, itemClickListener)
    }

    override fun getItemCount(): Int = items.size
}
