/*
 * Lets a user write a quote, pick a language and save it under a new key in the Firebase
 * "quotesList" node, or open UploadImageActivity. A tap on btnAddQuote shows a progress dialog,
 * then addQuote validates the text, writes it, clears the field, dismisses the dialog and gives
 * feedback.
 */
package com.fenlevio.quotes365.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatActivity
import com.fenlevio.quotes365.models.QuoteListData
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.getCurrentDate
import com.fenlevio.quotes365.utils.hideKeyboard
import com.fenlevio.quotes365.utils.showInterstitialAd
import com.fenlevio.quotes365.utils.showToast
import kotlinx.android.synthetic.main.activity_add_quote.*

class AddQuoteActivity : BaseAppCompatActivity(), View.OnClickListener {

    // Null until initView runs, and addQuote dereferences it with !!, so onCreate must call
    // initView before any click.
    private var databaseQuotes: DatabaseReference? = null
    private val database = Firebase.database
    private val TAG = "AddQuoteActivity"

    private fun initView() {
        bannerAd(this, findViewById(R.id.adView))

        initActionBar(
            getString(R.string.title_add_quotes),
            showBack = true
        )
        databaseQuotes = database.getReference("quotesList")

        // Button Click
        btnAddQuote.setOnClickListener(this)
        btnUploadImage.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        hideKeyboard(this)
        when (v!!.id) {
            R.id.btnAddQuote -> {
                // addQuote dismisses this dialog on both of its branches.
                showProgressDialog()
                addQuote()
            }
            R.id.btnUploadImage -> {
                val intent = Intent(
                    this,
                    UploadImageActivity::class.java
                )
                startActivity(intent)
            }
        }
    }

    private fun addQuote() {
        val quote = etQuote.text.toString().trim()
        val language = spnrLanguage.selectedItem.toString()

        // The text is trimmed first, so whitespace-only input counts as empty and is rejected.
        if (!TextUtils.isEmpty(quote)) {
            // push() creates a new child with a unique generated key, which becomes both the
            // record's id and its path.
            val id = databaseQuotes!!.push().key
            val date: String = getCurrentDate()
            val quoteList =
                QuoteListData(id!!, quote, language, date)
            // No completion listener is attached, so the field is cleared and the success toast is
            // shown without waiting for the write's result.
            databaseQuotes!!.child(id).setValue(quoteList)
            etQuote.setText("")
            dismissProgressDialog()
            showToast(
                this,
                getString(R.string.quote_added_successfully)
            )
            showInterstitialAd()
        } else {
            dismissProgressDialog()
            showToast(
                this,
                getString(R.string.err_enter_quote)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_quote)
        initView()
    }
}
