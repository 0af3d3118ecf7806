/*
 * Lists uploaded images in a RecyclerView, each row showing the item's name and the picture Glide
 * loads from its URL. Download, share and delete icons and the row itself all send taps to one
 * listener. That listener gets the tapped view and the row position, so it has to tell the actions
 * apart by the view. The delete icon's visibility is set on every bind, based on the build flavor.
 */
package com.fenlevio.quotes365.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.fenlevio.quotes365.BuildConfig
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.ImageData

import kotlinx.android.synthetic.main.layout_image_list.view.*

class ImageListAdapter(val context: Context, private val uploads: List<ImageData>,itemClickListener: OnItemClickListener) : RecyclerView.Adapter<ImageListAdapter.ViewHolder>() {

    private var clickListener: OnItemClickListener = itemClickListener

    override fun getItemCount(): Int {
        return uploads.size
    }

    override fun onBindViewHolder(holder: ImageListAdapter.ViewHolder, position: Int) {
        // The delete action is only offered in the staging flavor
        if(BuildConfig.FLAVOR.equals("staging")){
            holder.itemView.ivDelete.visibility = View.VISIBLE
        }
        else{
            holder.itemView.ivDelete.visibility = View.GONE
        }
        val upload = uploads[position]
        holder.itemView.textViewName.text = upload.name
        // Glide replaces any pending load on the recycled ImageView, so a reused row does not end
        // up showing an earlier item's picture.
        Glide.with(this.context).load(upload.url).into(holder.itemView.ivQuote)
        holder.bindItems()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageListAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_image_list, parent, false)
        return ViewHolder(view, this.clickListener)

    }

    inner class ViewHolder(itemView: View, clickListener: OnItemClickListener) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {

        var clickListener: OnItemClickListener = clickListener

        override fun onClick(view: View?) {
            this.clickListener.OnItemClick(view!!, adapterPosition)
        }
        /**
         * Setting the same holder again on each bind replaces the previous listener, so repeated
         * binds do not stack handlers.
         */
        fun bindItems() {

            itemView.ivDownload.setOnClickListener(this)
            itemView.ivShare.setOnClickListener(this)
            itemView.ivDelete.setOnClickListener(this)
            itemView.llImageListRowItem.setOnClickListener(this)

        }
    }
}
