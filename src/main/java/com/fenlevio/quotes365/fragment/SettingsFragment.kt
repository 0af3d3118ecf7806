/*
 * Builds a settings menu from two parallel string-array resources, shows it in a RecyclerView and
 * routes taps by slug to the store, a share sheet or other activities. onViewCreated calls
 * initView, and initView calls setMenuAdapter. setMenuAdapter pairs names with slugs into
 * MenuData, drops the quote editing slugs on the branch that runs, and hands menuList to a
 * MenuListAdapter with this fragment as click listener. OnItemClick reads menuList by position, so
 * positions refer to the filtered list, not to the resource arrays.
 */
package com.fenlevio.quotes365.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.AboutAppActivity
import com.fenlevio.quotes365.activity.AddQuoteActivity
import com.fenlevio.quotes365.activity.QuoteImageActivity
import com.fenlevio.quotes365.activity.UploadImageActivity
import com.fenlevio.quotes365.adapter.MenuListAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.MenuData

class SettingsFragment : Fragment(), OnItemClickListener {

    /**
     * menuNameList and menuSlugList are matched by index: entry i of each describes the same menu
     * item.
     */
    var menuNameList = ArrayList<String>()
    var menuSlugList = ArrayList<String>()
    /**
     * Holds only the items shown on screen. The adapter gets this same list object, and click
     * positions index into it.
     */
    var menuList = ArrayList<MenuData>()

    private fun initView() {
        setMenuAdapter()
    }

    /**
     * Opens the app's page through the market scheme. If starting that intent throws, for example
     * when no installed app handles market links, it opens the web store page for the same package
     * name instead.
     */
    private fun rateApp() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity!!.packageName)
                )
            )
        } catch (e: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                )
            )
        }
    }

    private fun setMenuAdapter() {
        // Both arrays are read again on every call. The loop walks the name indices, so the slug
        // array needs at least as many entries as the name array, or menuSlugList[item] throws.
        menuNameList = resources.getStringArray(R.array.menu_list).toCollection(ArrayList())
        menuSlugList = resources.getStringArray(R.array.menu_slug).toCollection(ArrayList())
        // A view made again for this fragment fills the list anew.
        menuList.clear()

        // As written, the two literals compared below differ, so the test is false and every item
        // goes through the slug filter. Example: for slugs rate-app, add-quote, about-app,
        // menuList keeps rate-app at position 0 and about-app at position 1.
        for (item in menuNameList.indices) {

            // only the staging flavor lists the quote editing entries
            if ("prod" == "staging") {

                menuList.add(
                    MenuData(
                        name = menuNameList[item],
                        slug = menuSlugList[item]
                    )
                )

            } else {

                // Any other slug is kept, including one that OnItemClick has no branch for.
                if (menuSlugList[item] != "add-quote" && menuSlugList[item] != "create-quote" && menuSlugList[item] != "upload-image") {

                    menuList.add(
                        MenuData(
                            name = menuNameList[item],
                            slug = menuSlugList[item]
                        )
                    )
                }
            }
        }

        val layoutManager = LinearLayoutManager(activity)
        // requireView succeeds here because this runs from onViewCreated, after the view exists.
        // Called earlier, it would throw.
        requireView().findViewById<RecyclerView>(R.id.rvMenu).layoutManager = layoutManager
        // A new adapter is built on each call over menuList, with this fragment as listener, so
        // taps come back to OnItemClick.
        val adapter = MenuListAdapter(
            context = activity!!,
            items = menuList,
            itemClickListener = this
        )
        requireView().findViewById<RecyclerView>(R.id.rvMenu).adapter = adapter
    }

    /**
     * Sends plain text with the app name as subject and a store link built from the package name.
     * A chooser titled with share_with lets the user pick the receiving app.
     */
    private fun shareApp() {
        val title = getString(R.string.app_name)
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        val msgToShare =
            "Check out the App for a best quotes at: https://play.google.com/store/apps/details?id=" + activity!!.packageName
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgToShare)
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.share_with)
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
      return  inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    /**
     * Only taps on llMenuItem are handled. A slug with no matching branch does nothing.
     */
    override fun OnItemClick(view: View, position: Int) {
        when(view.id) {

            R.id.llMenuItem -> {

                // Since menuList is filtered by the slug test above, the add-quote, create-quote
                // and upload-image cases are not reached from this menu while that branch runs.
                when (menuList[position].slug) {
                    "rate-app" -> {
                        rateApp()
                    }
                    "share-app" -> {
                        shareApp()
                    }
                    "about-app" -> {
                        startActivity(Intent(activity, AboutAppActivity::class.java))
                    }
                    "add-quote" -> {
                        startActivity(Intent(activity, AddQuoteActivity::class.java))
                    }
                    "create-quote" -> {
                        startActivity(Intent(activity, QuoteImageActivity::class.java))
                    }
                    "upload-image" -> {
                        startActivity(Intent(activity, UploadImageActivity::class.java))
                    }
                }

            }
        }
    }

    /**
     * Long presses on menu items are ignored.
     */
    override fun OnItemLongClick(view: View, position: Int) {

    }
}
