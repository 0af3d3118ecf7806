/*
 * Lets the user keep a list of quote types in the Realtime Database under the "types" node.
 * onCreate builds the RecyclerView over an in-memory list and wires the add button. onStart
 * attaches a listener that rebuilds that list from every child of "types" on each change, and
 * onStop detaches it. Adding pushes a new key and writes a TypeData that carries that key as its
 * id. Deleting removes both the type node and the "quotes" child with the same id, and tapping a
 * row opens AddQuoteWithTypeActivity with the type's id and name.
 */
package com.fenlevio.quotes365.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText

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
import com.fenlevio.quotes365.adapter.TypeListAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.QuoteData
import com.fenlevio.quotes365.models.TypeData
import com.fenlevio.quotes365.utils.getCurrentDate
import com.fenlevio.quotes365.utils.hideKeyboard
import com.fenlevio.quotes365.utils.showToast
import kotlinx.android.synthetic.main.activity_add_type.*

class AddTypeActivity : AppCompatActivity(), OnItemClickListener {
    // Assigned only in storeTypeData. onStart, onStop and addType dereference it with !!, so
    // onCreate must set it before any of them runs.
    var databaseTypes: DatabaseReference? = null
    // This is the same list instance that TypeListAdapter holds. onDataChange clears and refills
    // it in place so the adapter keeps showing current data.
    var types: ArrayList<TypeData>? = null
    var quotes: ArrayList<QuoteData>? = null
    var databaseQuotes: DatabaseReference? = null
    val database = Firebase.database
    private var typeId: String = ""
    private var currentDate: String = ""
    // Added on start and removed on stop, so a stopped screen holds no listener.
    private var typesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_type)
        currentDate = getCurrentDate()
        // setTypeAdapter must run before onStart, because onDataChange writes into types and
        // notifies rvTypes.adapter, and both are created there.
        setTypeAdapter()
        storeTypeData()
    }

    override fun onStart() {
        super.onStart()
        // addValueEventListener returns the listener it is given, so keeping it lets onStop remove
        // exactly this registration. Firebase calls onDataChange once with the current children
        // and again after every change under "types".
        typesListener = databaseTypes!!.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Log.e(TAG, "onCancelled")
                showToast(this@AddTypeActivity, databaseError.message)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Clearing first makes each snapshot replace the whole list, so deleted or edited
                // types vanish instead of being duplicated.
                types!!.clear()
                // iterating through all the nodes
                for (postSnapshot in dataSnapshot.children) {
                    //getting type
                    val type = postSnapshot.getValue(TypeData::class.java)
                    //adding type to the list
                    types!!.add(type!!)
                }
                // Uses a full refresh because the list is rebuilt as a whole, not edited item by
                // item.
                rvTypes.adapter!!.notifyDataSetChanged()
            }
        })
    }

    override fun onStop() {
        // Does nothing if no listener was stored by onStart.
        typesListener?.let { databaseTypes!!.removeEventListener(it) }
        super.onStop()
    }

    // Writes "Hello, World!" to the "message" node and then listens there, logging and toasting
    // each string value it reads back.
    private fun storeBasicValue() {
        val storedValue = Firebase.database
        val myRef = storedValue.getReference("message")
        myRef.setValue("Hello, World!")

        // Read from the database
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                val value = dataSnapshot.getValue(String::class.java)
                Log.d(TAG, "Value is: $value")
                showToast(this@AddTypeActivity, "Value is => $value")
            }
            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException())
            }
        })
    }

    private fun storeTypeData() {
        // Sets the reference that onStart, onStop and addType depend on.
        databaseTypes = database.getReference("types")
        btnAddType.setOnClickListener {
            hideKeyboard(this)
            addType()
        }
    }

    private fun addType() {
        // Trimming means input made only of spaces counts as empty and gets the "Please enter a
        // type" toast.
        val type = etType.text.toString().trim()
        //checking if the value is provided
        if (!TextUtils.isEmpty(type)) {
            //generating a new key on Firebase
            val id = databaseTypes!!.push().key!!
            // The pushed key is stored both as the node key and inside TypeData. That is why a
            // list item's typeId can serve as the path in deleteType and updateType.
            val myType = TypeData(id, type)
            // The write is not awaited, so the confirmation toast below shows as soon as the write
            // is issued. The new row appears when the onStart listener fires.
            databaseTypes!!.child(id).setValue(myType)
            //clear text after adding type
            etType.setText("")
            //display message after successfully adding
            showToast(this, "Type added")
        } else {
            showToast(this, "Please enter a type")
        }
    }

    // Removes /types/{id} and /quotes/{id}, so a type's quotes are grouped under the type's id.
    // Neither removal is awaited, and the function returns true at once.
    private fun deleteType(id: String): Boolean {
        //getting the specified type reference
        val dbReference =
            FirebaseDatabase.getInstance().getReference("types").child(id)
        dbReference.removeValue()
        val dbQuoteRef =
            FirebaseDatabase.getInstance().getReference("quotes").child(id)
        dbQuoteRef.removeValue()
        //displaying a success toast
        showToast(this, "Type Deleted")
        return true
    }

    private fun setTypeAdapter() {
        rvTypes.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        rvTypes.layoutManager = layoutManager
        types = ArrayList()
        // The activity is passed twice, first as the context and then as the click listener that
        // receives OnItemClick.
        rvTypes.adapter = TypeListAdapter(this, types!!, this)
        val dividerItemDecoration =
            DividerItemDecoration(rvTypes.context, layoutManager.orientation)
        rvTypes.addItemDecoration(dividerItemDecoration)
    }

    // setValue replaces the whole node at types/{id} with a TypeData that keeps the same id and
    // holds the new name.
    private fun updateType(id: String, type: String): Boolean {
        //getting the specified type reference
        val dbReference = FirebaseDatabase.getInstance().getReference("types").child(id)
        //updating type
        val newType = TypeData(id, type)
        dbReference.setValue(newType)
        showToast(this, "Type Updated")
        return true
    }


    // The row body and its delete button are told apart by view id. position indexes types
    // directly, which matches the adapter because both share one list.
    override fun OnItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.llTypeRowItem -> {
                val typeData = types!![position]
                val id = typeData.typeId
                val type = typeData.type
                //starting the quotes-with-type activity
                val typeQuoteIntent = Intent(applicationContext, AddQuoteWithTypeActivity::class.java)
                //putting type and id to intent
                typeQuoteIntent.putExtra(TYPE_ID, id)
                typeQuoteIntent.putExtra(TYPE, type)
                startActivity(typeQuoteIntent)
            }
            R.id.btnDeleteType -> {
                // The removal fires the onStart listener, which rebuilds the list and redraws the
                // rows.
                deleteType(types!![position].typeId)
            }
        }
    }

    override fun OnItemLongClick(view: View, position: Int) {
    }

    //showing custom delete dialog
    private fun showUpdateDeleteDialog(qId: String, qText: String) {
        // The dialog title is the given text, and only the delete button gets a handler, which
        // deletes and then closes the dialog.
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.update_type_dialog, null)
        builder.setView(dialogView)
        val etType = dialogView.findViewById<EditText>(R.id.etTypeUpd)
        val btnDelete = dialogView.findViewById<Button>(R.id.btnDelete)
        builder.setTitle(qText)
        val alert = builder.create()
        alert.show()
        btnDelete.setOnClickListener {
            deleteType(qId)
            //dismiss the dialog
            alert.dismiss()
        }
    }

    // TYPE_ID and TYPE are the extra keys used when starting AddQuoteWithTypeActivity.
    companion object {
        const val TAG = "KotlinActivity"
        var QUOTE = "quote"
        var QUOTE_ID = "quoteid"
        var TYPE_ID = "typeId"
        var TYPE = "type"
    }
}
