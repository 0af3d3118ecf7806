/*
 * Shows the about screen: onCreate inflates its layout, then loads a banner ad into adView and
 * sets the action bar title with a back button.
 */
package com.fenlevio.quotes365.activity

import android.os.Bundle
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatActivity
import com.fenlevio.quotes365.utils.bannerAd

class AboutAppActivity : BaseAppCompatActivity() {

    private fun initView() {
        bannerAd(this, findViewById(R.id.adView))

        initActionBar(
            getString(R.string.title_about_app),
            showBack = true
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        initView()
    }
}
