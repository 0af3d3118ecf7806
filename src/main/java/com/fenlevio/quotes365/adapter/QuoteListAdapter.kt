/*
 * Shows QuoteListData entries as cards, each with copy, share and create icons, and gives each
 * card a random light background. onCreateViewHolder gives the shared OnItemClickListener to each
 * holder. onBindViewHolder colors the card, then binds the quote text and the handlers. Taps on
 * the row and on the three icons go to OnItemClick, and long presses on the row go to
 * OnItemLongClick, each with the adapter position at the time of the event.
 */
package com.fenlevio.quotes365.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.QuoteListData

import java.util.Random

class QuoteListAdapter(
    val context: Context,
    var items: List<QuoteListData>,
    var itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<QuoteListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View, var clickListener: OnItemClickListener) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

        /**
         * The row, copy, share and create icons all report through one onClick, so the listener must
         * check the view's id to tell them apart.
         */
        fun bindItems(data: QuoteListData, context: Context) {
            itemView.findViewById<TextView>(R.id.tvQuote).text = data.quote
            itemView.findViewById<LinearLayout>(R.id.llQuoteRowItem).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.llQuoteRowItem).setOnLongClickListener(this)
            itemView.findViewById<ImageView>(R.id.ivCopy).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.ivShare).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.ivCreate).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            clickListener.OnItemClick(v!!, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            clickListener.OnItemLongClick(v!!, adapterPosition)
            return true
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A new color is drawn on every bind, so a card scrolled away and back usually comes back
        // in a different color.
        val randomAndroidColor: Int = generateRandomColor()
        holder.itemView.findViewById<CardView>(R.id.cvQuoteRowItem)
            .setCardBackgroundColor(randomAndroidColor)

        holder.bindItems(items[position], context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.adapter_quote_list, parent, false)
        return ViewHolder(view, itemClickListener)
    }

    private fun generateRandomColor(): Int {
        // This is the base color which will be mixed with the generated one
        val baseColor: Int = Color.WHITE
        val baseRed: Int = Color.red(baseColor)
        val baseGreen: Int = Color.green(baseColor)
        val baseBlue: Int = Color.blue(baseColor)
        // Averaging with white's 255 keeps each channel between 127 and 255: a draw of 0 gives
        // (255 + 0) / 2 = 127 and a draw of 255 gives 255, so cards stay pale.
        val red: Int = (baseRed + mRandom.nextInt(256)) / 2
        val green: Int = (baseGreen + mRandom.nextInt(256)) / 2
        val blue: Int = (baseBlue + mRandom.nextInt(256)) / 2
        return Color.rgb(red, green, blue)
    }

    override fun getItemCount(): Int = items.size

    /**
     * This is seeded from the clock when the adapter is built, before any bind can call
     * generateRandomColor, so the colors differ from run to run.
     */
    private val mRandom = Random(System.currentTimeMillis())
}
