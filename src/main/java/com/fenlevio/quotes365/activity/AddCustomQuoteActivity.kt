/*
 * Collects an author name and quote text and hands both to QuoteImageActivity when btnGo is
 * tapped, hiding the keyboard first on any click.
 */
package com.fenlevio.quotes365.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatActivity
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.hideKeyboard
import kotlinx.android.synthetic.main.activity_add_custom_quote.*

class AddCustomQuoteActivity : BaseAppCompatActivity(), View.OnClickListener {

    private fun initView() {
        bannerAd(this, findViewById(R.id.adView))

        initActionBar(
            getString(R.string.title_add_your_quotes),
            showBack = true
        )

        btnGo.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        hideKeyboard(this)
        // Throws if v is null, and clicks from views other than btnGo are ignored.
        when (v!!.id) {
            R.id.btnGo -> {
                // Text is sent as typed, without trimming or checks, so empty fields go through as
                // empty strings under the "authorName" and "quote" extras.
                val intent = Intent(
                    this,
                    QuoteImageActivity::class.java
                )
                intent.putExtra(
                    "authorName",
                    etAuthorName.text.toString()
                )
                intent.putExtra(
                    "quote",
                    etQuote.text.toString()
                )
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which looks up adView and btnGo.
        setContentView(R.layout.activity_add_custom_quote)
        initView()
    }
}
