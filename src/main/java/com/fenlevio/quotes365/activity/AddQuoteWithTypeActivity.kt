/*
 * Lists the quotes stored under one type's node in Firebase Realtime Database and lets the user
 * add, edit and delete them. onCreate resolves the node from the intent's type id, and onStart
 * attaches a value listener that refills the list and rebuilds the RecyclerView adapter on every
 * change. Adding writes a new child under a push key, and a long press opens a dialog whose
 * buttons overwrite or remove that child by its quote id. The shown list changes only when the
 * listener reports new data, never directly after a write.
 */
package com.fenlevio.quotes365.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.adapter.QuoteAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.QuoteData
import com.fenlevio.quotes365.utils.getCurrentDate
import com.fenlevio.quotes365.utils.hideKeyboard
import com.fenlevio.quotes365.utils.showToast
import kotlinx.android.synthetic.main.activity_add_quote_with_type.*

class AddQuoteWithTypeActivity : AppCompatActivity(), OnItemClickListener {
    private val TAG = "AddQuoteActivity"
    private val database = Firebase.database
    // Points at quotes/<type id>, which every read and write below uses, so onCreate must set it
    // before onStart attaches the listener.
    private var databaseQuotes: DatabaseReference? = null
    // Mirrors the latest snapshot, and adapter row positions index straight into it.
    private var quotes: ArrayList<QuoteData>? = null
    private var typeId = ""
    // Type label copied into every record that addQuote or updateQuote writes.
    private var type =""
    // Read once in onCreate and reused for every add and update rather than taken per write.
    private var currentDate = ""
    // Added on start and removed on stop, so a stopped screen holds no listener.
    private var quotesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_quote_with_type)

        // Quotes are grouped by type, for example quotes/<typeId>/<quoteId>.
        databaseQuotes = FirebaseDatabase.getInstance().getReference("quotes").child(intent.getStringExtra(AddTypeActivity.TYPE_ID))
        quotes = ArrayList()

        type = intent.getStringExtra(AddTypeActivity.TYPE)
        tvQuoteType.text = intent.getStringExtra(AddTypeActivity.TYPE)

        currentDate = getCurrentDate()

        btnAddQuote.setOnClickListener {
            hideKeyboard(this)
            addQuote()
        }
    }

    override fun onStart() {
        super.onStart()
        // onDataChange runs once with the current data right after attaching, then again after
        // each change, including this screen's own writes.
        quotesListener = databaseQuotes!!.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "onCancelled")
                showToast(this@AddQuoteWithTypeActivity, error.message)
            }
            override fun onDataChange(snapshot: DataSnapshot) {
                // Clearing first makes each snapshot a full replacement, so deleted quotes vanish
                // and none is listed twice.
                quotes!!.clear()
                for (snapData in snapshot.children) {
                    val data = snapData.getValue(QuoteData::class.java)!!
                    quotes!!.add(data)
                }
                setQuoteAdapter()
            }
        })
    }

    override fun onStop() {
        quotesListener?.let { databaseQuotes!!.removeEventListener(it) }
        super.onStop()
    }

    // Builds a new adapter over the same list for each snapshot instead of notifying the old one.
    private fun setQuoteAdapter() {
        rvQuotes.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        rvQuotes.layoutManager = layoutManager
        val quoteAdapter = QuoteAdapter(this, quotes!!, this)
        rvQuotes.adapter = quoteAdapter
        val dividerItemDecoration = DividerItemDecoration(
            rvQuotes.context,
            layoutManager.orientation
        )
        // One divider serves every rebuild of the list.
        if (rvQuotes.itemDecorationCount == 0) rvQuotes.addItemDecoration(dividerItemDecoration)
    }

    private fun storeQuoteData() {
        databaseQuotes = database.getReference("quotes")
        quotes = ArrayList()

        btnAddQuote.setOnClickListener {
            addQuote()
        }
    }

    // Blank or whitespace-only input writes nothing and only shows a toast.
    private fun addQuote() {
        val quote = etQuote.text.toString().trim()
        val language = spnrLanguage.selectedItem.toString()

        if (!TextUtils.isEmpty(quote)) {
            // push generates the unique, time-ordered key locally, so the record's id is known
            // before anything reaches the server.
            val id = databaseQuotes!!.push().key!!
            val data = QuoteData(id, quote, language, type, currentDate)
            databaseQuotes!!.child(id).setValue(data)
            etQuote.setText("")
            showToast(this, "Quote added")
        } else {
            showToast(this, "Please enter a quote")
        }
    }

    private fun showUpdateDeleteDialog(id: String, oldQuote: String) {

        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.update_dialog, null)
        dialogBuilder.setView(dialogView)

        val etQuote = dialogView.findViewById<EditText>(R.id.etQuote)
        val spnrLanguage = dialogView.findViewById<Spinner>(R.id.spnrLanguage)
        val btnUpdate = dialogView.findViewById<Button>(R.id.btnUpdateQuote)
        val btnDelete = dialogView.findViewById<Button>(R.id.btnDeleteQuote)

        dialogBuilder.setTitle(oldQuote)
        val dialog = dialogBuilder.create()
        dialog.show()

        btnUpdate.setOnClickListener {
            hideKeyboard(this)
            // Drops leading and trailing characters with codes up to the space character, control
            // characters included.
            val quote = etQuote.text.toString().trim { it <= ' ' }
            val language = spnrLanguage.selectedItem.toString()
            // An empty edit leaves the dialog open and writes nothing.
            if (!TextUtils.isEmpty(quote)) {
                updateQuote(id, quote, language, type)
                dialog.dismiss()
            }
        }

        btnDelete.setOnClickListener {
            deleteQuote(id)
            dialog.dismiss()
        }
    }

    private fun updateQuote(id: String, quote: String, language: String, type:String): Boolean {
        // setValue replaces the whole child, so the record keeps its id but takes this screen's
        // type and date.
        val data = QuoteData(id, quote, language, type, currentDate)
        databaseQuotes!!.child(id).setValue(data)
        showToast(this, "Quote Updated")
        return true
    }

    private fun deleteQuote(id: String): Boolean {
        // The listener then delivers a snapshot without this child, and the list drops it.
        databaseQuotes!!.child(id).removeValue()
        showToast(this, "Quote Deleted")
        return true
    }

    override fun OnItemClick(view: View, position: Int) {
    }

    override fun OnItemLongClick(view: View, position: Int) {
        // The adapter was built over this same list, so the position lines up with the order of
        // the last snapshot.
        val data = quotes!![position]
        showUpdateDeleteDialog(data.quoteId, data.quote)
    }
}
