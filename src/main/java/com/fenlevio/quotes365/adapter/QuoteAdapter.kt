/*
 * Lists QuoteData entries as rows and sends both taps and long presses on the row layout to one
 * OnItemClickListener, with the row's adapter position. The holder made in onCreateViewHolder
 * keeps the listener. Each bind sets the quote text and registers the holder again as the row's
 * click and long-click handler.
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
import com.fenlevio.quotes365.models.QuoteData

class QuoteAdapter(
    val context: Context,
    var items: List<QuoteData>,
    var itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<QuoteAdapter.ViewHolder>() {

    class ViewHolder(itemView: View, var clickListener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

        fun bindItems(data: QuoteData, context: Context) {
            itemView.findViewById<TextView>(R.id.tvQuote).text = data.quote
            itemView.findViewById<LinearLayout>(R.id.llQuoteRowItem).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.llQuoteRowItem).setOnLongClickListener(this)
        }

        override fun onClick(v: View?) {
            clickListener.OnItemClick(v!!, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            clickListener.OnItemLongClick(v!!, adapterPosition)
            // Returning true marks the long press as handled, so Android does not also deliver a
            // normal click for it.
            return true
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position], context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.adapter_quote_list, parent, false)
        return ViewHolder(view, itemClickListener)
    }
}
