/*
 * Shows a list of quotes read live from the Firebase Realtime Database node "quotesList", in
 * reverse of the order the snapshot gives its children, below a banner ad and with a menu action
 * that opens MenuActivity. initView sets up the reference and an empty adapter. onStart attaches a
 * value listener that rebuilds quotesList and a fresh adapter on each change, and onStop detaches
 * it. Row buttons pass the tapped quote to image creation, sharing or copying. A long-click path
 * opens a dialog whose update and delete actions write straight to the quote's child node, and the
 * listener then brings the change back into the list.
 */
package com.fenlevio.quotes365.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatActivity
import com.fenlevio.quotes365.adapter.QuoteListAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.QuoteListData
import com.fenlevio.quotes365.utils.bannerAd
import com.fenlevio.quotes365.utils.getCurrentDate
import com.fenlevio.quotes365.utils.copyToClipBoard
import com.fenlevio.quotes365.utils.hideKeyboard
import com.fenlevio.quotes365.utils.shareQuote
import com.fenlevio.quotes365.utils.showToast
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseAppCompatActivity(), OnItemClickListener {

    private val TAG: String = "MainActivity"

    // Holds quotes in display order; OnItemClick reads it by the row position the adapter reports,
    // so it must keep the order it had when the adapter was built.
    private var quotesList = ArrayList<QuoteListData>()

    private var databaseQuotes: DatabaseReference? = null

    // Set once in initView and written as the date of every updated quote, so an update made later
    // still carries the date this screen was created.
    private var currentDate = ""

    private val database = Firebase.database

    // Added by loadQuoteList on start and removed on stop, so a stopped screen holds no listener.
    private var quotesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        invalidateOptionsMenu()
        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_menu -> {
                val intent = Intent(this, MenuActivity::class.java)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Dispatches on the id of the tapped child view; ivCreate hands the quote text over under the
    // "quote" extra key, and any other view id does nothing.
    override fun OnItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.ivCreate -> {
                val intent = Intent(this, QuoteImageActivity::class.java)
                intent.putExtra("quote", quotesList[position].quote)
                startActivity(intent)
            }
            R.id.ivShare -> shareQuote(this@MainActivity, quotesList[position].quote)
            R.id.ivCopy -> copyToClipBoard(this@MainActivity, quotesList[position].quote)
        }
    }

    override fun OnItemLongClick(view: View, position: Int) {
        if ("prod" == "staging") {
            // Destructuring takes the first two components of QuoteListData, the same slots
            // updateQuote fills with id and quote.
            val (id, quote) = quotesList[position]
            showUpdateDeleteDialog(id, quote)
        }
    }

    private fun initView() {
        initActionBar(getString(R.string.app_name), false)
        bannerAd(this, adView)

        databaseQuotes = database.getReference("quotesList")
        currentDate = getCurrentDate()
        // Binds an adapter over the still-empty list so the RecyclerView has one before the first
        // database callback arrives.
        setQuoteListAdapter()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only on creation, so returning to the screen attaches a new
        // listener and re-reads the whole node after onStop removed the old one.
        loadQuoteList(true)
    }

    // isShowProgress only decides whether a progress dialog appears; the listener gets the node's
    // current contents once after attaching and again after each change, and every call dismisses
    // the dialog.
    private fun loadQuoteList(isShowProgress: Boolean) {
        if (isShowProgress) {
            showProgressDialog()
        }

        quotesListener = databaseQuotes!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dismissProgressDialog()
                // Each snapshot carries the whole node, so clearing first makes every callback a
                // full replacement instead of an append.
                quotesList.clear()
                for (postSnapshot in dataSnapshot.children) {
                    val quoteData: QuoteListData? = postSnapshot.getValue<QuoteListData>(
                        QuoteListData::class.java
                    )
                    quotesList.add(quoteData!!)
                }

                // Puts the last child in snapshot order first: children a, b, c are shown as c, b,
                // a.
                quotesList.reverse()

                // A new adapter is created on each change rather than notifying the existing one.
                setQuoteListAdapter()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(TAG, "onCancelled")
                dismissProgressDialog()
                displayError(databaseError.message)
            }
        })
    }

    override fun onStop() {
        // Removes the listener stored by loadQuoteList so no updates arrive while the screen is
        // stopped.
        quotesListener?.let { databaseQuotes!!.removeEventListener(it) }
        super.onStop()
    }

    private fun setQuoteListAdapter() {
        rvQuotes.setHasFixedSize(true)
        val quotesListAdapter = QuoteListAdapter(this, quotesList, this)
        rvQuotes.layoutManager = LinearLayoutManager(this)
        rvQuotes.adapter = quotesListAdapter
    }

    private fun shareApp() {
        // Builds a plain-text ACTION_SEND intent whose body ends with the Play Store details link
        // for this package, wrapped in a chooser titled with share_with.
        val sharingIntent = Intent(Intent.ACTION_SEND);
        sharingIntent.type = "text/plain";
        val shareBody: String =
            "Check out the App for a best quotes at: https://play.google.com/store/apps/details?id=" + packageName
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(
            Intent.createChooser(
                sharingIntent,
                getString(R.string.share_with)
            )
        );
    }

    /**
     * Show Update and Delete quote dialog
     *
     * @param id    id
     * @param quote Quote
     */
    @SuppressLint("InflateParams")
    private fun showUpdateDeleteDialog(id: String, quote: String) {
        val dialogBuilder = AlertDialog.Builder(this@MainActivity)
        val dialogView = layoutInflater.inflate(R.layout.update_dialog, null)
        dialogBuilder.setView(dialogView)

        val etQuote: EditText = dialogView.findViewById(R.id.etQuote)
        val spLanguage: Spinner = dialogView.findViewById(R.id.spnrLanguage)
        val btnUpdate: Button = dialogView.findViewById(R.id.btnUpdateQuote)
        val btnDelete: Button = dialogView.findViewById(R.id.btnDeleteQuote)
        // The old quote appears only as the title; etQuote is not filled here, so the user types
        // the replacement text.
        dialogBuilder.setTitle(quote)

        val dialog: AlertDialog = dialogBuilder.create()
        // The dialog is shown before the button listeners are set; both listeners close it through
        // this reference.
        dialog.show()

        btnUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                hideKeyboard(this@MainActivity)
                // The trim predicate strips leading and trailing spaces and control characters; if
                // nothing remains, no write happens and the dialog stays open.
                val newQuote = etQuote.text.toString().trim { it <= ' ' }
                // The language is stored as the spinner's selected item text.
                val language = spLanguage.selectedItem.toString()
                if (!TextUtils.isEmpty(newQuote)) {
                    updateQuote(id, newQuote, language)
                    dialog.dismiss()
                }
            }

        })

        btnDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Deletion happens at once, with no confirmation step.
                deleteQuote(id)
                dialog.dismiss()
            }

        })
    }

    /**
     * Update quote in database
     *
     * @param id       id
     * @param quote    Quote
     * @param language Language
     * @return true
     */
    private fun updateQuote(id: String, quote: String, language: String): Boolean {
        val quoteData = QuoteListData(id, quote, language, currentDate)
        // setValue replaces the whole child at id with quoteData; the write is not awaited, so the
        // toast shows before the server confirms, and the active value listener later rebuilds the
        // list with the change.
        databaseQuotes!!.child(id).setValue(quoteData)
        showToast(this@MainActivity, "Quote Updated")

        return true
    }

    /**
     * Delete quote from database
     *
     * @param id id
     * @return true
     */
    private fun deleteQuote(id: String): Boolean {
        // removeValue deletes the child node; as with updates, the toast does not wait for the
        // result, and the list refreshes through onDataChange.
        databaseQuotes!!.child(id).removeValue()
        showToast(this@MainActivity, "Quote Deleted")

        return true
    }
}
