/*
 * Builds the app menu from two string arrays paired by index, display names and slugs, into
 * MenuData rows shown in a RecyclerView under a banner ad. A click on a row's llMenuItem is
 * dispatched by slug: sharing a Play Store link, opening the store page for rating, or starting
 * the about, add, create or upload activity. menuList is filled once in onCreate through
 * setMenuAdapter, and click positions index into it.
 */
package com.fenlevio.quotes365.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatActivity
import com.fenlevio.quotes365.adapter.MenuListAdapter
import com.fenlevio.quotes365.listener.OnItemClickListener
import com.fenlevio.quotes365.models.MenuData
import com.fenlevio.quotes365.utils.bannerAd
import kotlinx.android.synthetic.main.activity_menu.*

class MenuActivity : BaseAppCompatActivity(), OnItemClickListener {

    // Parallel lists: the name at index i pairs with the slug at index i.
    private var menuNameList = ArrayList<String>()
    private var menuSlugList = ArrayList<String>()

    private var menuList = ArrayList<MenuData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        initView()
    }

    override fun OnItemClick(view: View, position: Int) {
        when (view.id) {
            // Matching is on the slug, not the position or name, so reordering the arrays keeps
            // each action; a slug with no branch does nothing.
            R.id.llMenuItem -> when (menuList[position].slug) {
                "share-app" -> {
                    shareApp()
                }
                "rate-app" -> {
                    rateApp()
                }
                "about-app" -> {
                    startActivity(Intent(this, AboutAppActivity::class.java))
                }
                "add-quote" -> {
                    startActivity(Intent(this, AddQuoteActivity::class.java))
                }
                "create-quote" -> {
                    startActivity(Intent(this, QuoteImageActivity::class.java))
                }
                "upload-image" -> {
                    startActivity(Intent(this, UploadImageActivity::class.java))
                }
            }
        }
    }

    override fun OnItemLongClick(view: View, position: Int) {
    }

    private fun initView() {
        bannerAd(this@MenuActivity, adView)
        initActionBar(getString(R.string.title_menu), true)
        setMenuAdapter()
    }

    private fun shareApp() {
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

    // The market scheme opens the store app; if no app handles it, startActivity throws and the
    // catch opens the same page over https.
    private fun rateApp() {
        try {
            val uri = Uri.parse("market://details?id=$packageName")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // Fall back to the web store page
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun setMenuAdapter() {
        // menu_slug needs at least as many entries as menu_list, or the slug lookup below throws.
        menuNameList = resources.getStringArray(R.array.menu_list).toCollection(ArrayList())
        menuSlugList = resources.getStringArray(R.array.menu_slug).toCollection(ArrayList())

        for (i in menuNameList.indices) {
            if ("prod" == "staging") {
                menuList.add(MenuData().apply {
                    name = menuNameList[i]
                    slug = menuSlugList[i]
                })
            } else {
                // Rows with the add-quote or create-quote slug are left out here, so once one is
                // skipped, positions in menuList no longer match indices in the arrays.
                if (menuSlugList[i] != "add-quote" && menuSlugList[i] != "create-quote") {
                    menuList.add(MenuData().apply {
                        name = menuNameList[i]
                        slug = menuSlugList[i]
                    })
                }
            }
        }

        rvMenu.layoutManager = LinearLayoutManager(this)
        // menuList is appended to and never cleared, so a second call to setMenuAdapter would list
        // every row twice.
        rvMenu.adapter = MenuListAdapter(this, menuList, this)
    }
}
