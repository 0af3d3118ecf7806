/*
 * Shows quotes from the quotesList node of Firebase Realtime Database in a RecyclerView, in the
 * reverse of the snapshot's child order, and lets the user copy or share a quote or open it in
 * QuoteImageActivity. onViewCreated finds the views, then initView sets the database reference,
 * the date and an adapter over quotesList. onStart attaches a value listener that refills that
 * same list, and onStop removes it. Because onStart dereferences databaseQuotes with !!, it relies
 * on onViewCreated having run first. The update and delete helpers write to the same node, and
 * their results return through the listener.
 */
package com.fenlevio.quotes365.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.QuoteImageActivity
import com.fenlevio.quotes365.activity.base.BaseFragment
import com.fenlevio.quotes365.adapter.QuoteListAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.QuoteListData
import com.fenlevio.quotes365.utils.copyToClipBoard
import com.fenlevio.quotes365.utils.getCurrentDate
import com.fenlevio.quotes365.utils.hideKeyboard
import com.fenlevio.quotes365.utils.shareQuote
import com.fenlevio.quotes365.utils.showToast

class TextQuotesFragment : BaseFragment(), OnItemClickListener {

    var databaseQuotes: DatabaseReference? = null
    var rvQuotes: RecyclerView? = null
    var tvNoData: TextView? = null
    /**
     * Sets the TAG inherited from BaseFragment, which the Log.e call in onCancelled uses.
     */
    init { TAG = "MainActivity" }

    /**
     * The adapter is given this list object, so the list is cleared and refilled in place and
     * never replaced.
     */
    var quotesList = ArrayList<QuoteListData>()
    val database = Firebase.database
    /**
     * Set once in initView and written as the date of every quote saved by updateQuote.
     */
    var currentDate = ""
    /**
     * Added on start and removed on stop, so a stopped fragment holds no listener.
     */
    private var quotesListener: ValueEventListener? = null

    /**
     * Starts the removal and shows the success toast at once, without waiting for the write to
     * finish, so the returned true does not reflect the outcome.
     */
    private fun deleteQuote(id: String): Boolean {
        databaseQuotes!!.child(id).removeValue()
        showToast(this@TextQuotesFragment, getString(R.string.quote_deleted_successfully))
        return true
    }

    private fun initView() {

        // Must run before onStart calls loadQuoteList, which uses databaseQuotes with !!.
        databaseQuotes = database.getReference("quotesList")
        currentDate = getCurrentDate()

        setQuoteListAdapter()
    }

    private fun loadQuoteList(isShowProgress: Boolean) {

        if (isShowProgress) {
            showProgressDialog()
        }

        // The listener stays attached until the fragment stops and fires again on every later
        // change under the node, not only once.
        quotesListener = databaseQuotes!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dismissProgressDialog()

                // Clearing first makes each callback rebuild the list from the full snapshot
                // instead of appending duplicates.
                quotesList.clear()

                for (each in dataSnapshot.children) {

                    // Each child is mapped to QuoteListData, and the !! below requires a non-null
                    // value for every child.
                    val value = each.getValue(QuoteListData::class.java)

                    quotesList.add(value!!)
                }

                if (quotesList.size > 0) {
                    // The list is reversed in place: children A, B, C in snapshot order are shown
                    // as C, B, A, and click positions follow this reversed order.
                    quotesList.reverse()

                    tvNoData!!.visibility = View.GONE
                } else {
                    tvNoData!!.visibility = View.VISIBLE
                }
                // The adapter holds this same list object, so editing it in place and notifying is
                // enough to redraw, an empty list included.
                rvQuotes!!.adapter!!.notifyDataSetChanged()

            }

            // Runs when the read fails or is refused. It closes the progress dialog and passes the
            // error message to displayError.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(TAG, "onCancelled")
                dismissProgressDialog()
                displayError(databaseError.message)
            }
        })

    }

    private fun setQuoteListAdapter() {
        // rvQuotes was set in onViewCreated just before this runs. setHasFixedSize tells the
        // RecyclerView that adapter changes do not alter its own size.
        rvQuotes?.setHasFixedSize(true)
        val manager = LinearLayoutManager(activity)
        rvQuotes?.layoutManager = manager
        val adapter = QuoteListAdapter(
            context = activity!!,
            items = quotesList,
            itemClickListener = this
        )
        rvQuotes?.adapter = adapter
    }

    /**
     * Shows a dialog titled with the current quote text. Update writes only when the trimmed text
     * is non-empty and otherwise leaves the dialog open. Delete removes the quote and closes the
     * dialog.
     */
    private fun showUpdateDeleteDialog(id: String, quote: String) {

        // alert dialog builder
        val builder = AlertDialog.Builder(activity!!)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.update_dialog, null)
        builder.setView(dialogView)

        // views
        val editQuote = dialogView.findViewById<EditText>(R.id.etQuote)
        val spinnerLanguage: Spinner = dialogView.findViewById(R.id.spnrLanguage)
        val buttonUpdate = dialogView.findViewById<Button>(R.id.btnUpdateQuote)
        val buttonDelete = dialogView.findViewById<Button>(R.id.btnDeleteQuote)

        builder.setTitle(quote)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

        buttonUpdate.setOnClickListener {
            hideKeyboard(activity!!)
            // Trimming every character up to ' ' strips spaces and control characters at both
            // ends, so "  hi\n" becomes "hi", and input of only spaces becomes empty.
            val updateQuote = editQuote.text.toString().trim { it <= ' ' }
            val language = spinnerLanguage.selectedItem.toString()

            if (!TextUtils.isEmpty(updateQuote)) {
                updateQuote(id, updateQuote, language)
                alertDialog.dismiss()
            }
        }

        buttonDelete.setOnClickListener {
            deleteQuote(id)
            alertDialog.dismiss()
        }
    }

    /**
     * Overwrites the whole child with id, text, language and currentDate, so the stored date is
     * the one taken in initView. The toast is shown before the write completes.
     */
    private fun updateQuote(id: String, quote: String, language: String): Boolean {
        val data = QuoteListData(id, quote, language, currentDate)
        databaseQuotes!!.child(id)
            .setValue(data)
        showToast(this@TextQuotesFragment, getString(R.string.quote_updated_successfully))
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_text_quotes, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The progress dialog shows on every start, including a return from the background,
        // because the listener was removed in onStop and is added again here.
        loadQuoteList(true)
    }

    override fun onStop() {
        // Pairs with the add in onStart, so repeated starts do not stack listeners that would each
        // refill the list.
        quotesListener?.let { databaseQuotes!!.removeEventListener(it) }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvQuotes = view.findViewById(R.id.rvQuotes)
        tvNoData = view.findViewById(R.id.tvNoData)

        initView()
    }

    /**
     * position indexes quotesList in its current, reversed order.
     */
    override fun OnItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.ivCopy -> {
                copyToClipBoard(activity!!, quotesList[position].quote)
            }

            R.id.ivShare -> {
                shareQuote(activity!!, quotesList[position].quote)
            }

            R.id.ivCreate -> {
                // The quote text goes to QuoteImageActivity as the "quote" extra.
                startActivity(Intent(activity, QuoteImageActivity::class.java).apply {
                    putExtra("quote", quotesList[position].quote)
                })
            }
        }
    }

    /**
     * As written, the two literals compared below differ, so a long press opens nothing. If the
     * test passed, the dialog would get the id and text of the pressed quote.
     */
    override fun OnItemLongClick(view: View, position: Int) {
        // editing quotes is only offered in the staging flavor
        if ("prod" == "staging") {

            quotesList[position].let {
                showUpdateDeleteDialog(
                    id = it.quoteId,
                    quote = it.quote
                )
            }
        }
    }
}
