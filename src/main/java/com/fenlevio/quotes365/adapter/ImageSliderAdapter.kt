/*
 * Pages through the images in a ViewPager, one inflated page per item, with the image loaded by
 * Glide from the item's URL. instantiateItem adds the page to the container and returns the view
 * itself as the page key. That is why isViewFromObject compares by identity and destroyItem casts
 * the key back to a View to remove it.
 */
package com.fenlevio.quotes365.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.models.ImageData

class ImageSliderAdapter(private val context: Context, private val quoteImageList : List<ImageData>) : PagerAdapter() {
    lateinit var inflater: LayoutInflater
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return quoteImageList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null parent, the layout root's own layout params are not applied.
        val myImageLayout = inflater.inflate(R.layout.adapter_image_slider, null)
        val myImage = myImageLayout.findViewById<ImageView>(R.id.ivQuoteImage)
        Glide.with(context).load(quoteImageList.get(position).url).into(myImage)
        container.addView(myImageLayout, 0)
        return myImageLayout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
