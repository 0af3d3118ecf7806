/*
 * Hosts three bottom-navigation tabs (image quotes, text quotes and settings) in
 * fragment_container, below a banner ad. initView shows the image tab first. Each menu selection
 * then sets the action bar title and swaps in a new fragment through the base class's
 * replaceFragmentWithClearBackStack. Pressing back on another tab returns to the image tab and
 * re-checks its menu item, while pressing back on the image tab closes the activity.
 */
package com.fenlevio.quotes365.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenlevio.quotes365.R
import com.fenlevio.quotes365.activity.base.BaseAppCompatActivity
import com.fenlevio.quotes365.fragment.ImageQuotesFragment
import com.fenlevio.quotes365.fragment.SettingsFragment
import com.fenlevio.quotes365.fragment.TextQuotesFragment
import com.fenlevio.quotes365.utils.bannerAd
import kotlinx.android.synthetic.main.activity_bottom_navigation.*

class BottomNavigationActivity : BaseAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottom_navigation)
        initView()
    }

    private fun initView() {
        bannerAd(this, adView)

        initActionBar(resources.getString(R.string.bottom_nav_image), false)

        // Goes through loadFragment, so this first transaction is put on the back stack.
        loadFragment(ImageQuotesFragment())

        // Returning true marks the tapped item as selected. Unknown ids return false, so the
        // selection stays as it was.
        navigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.navigation_image_quote -> {
                        initActionBar(resources.getString(R.string.bottom_nav_image), false)
                        val fragment = ImageQuotesFragment()
                        // A new fragment instance is created on every selection, even when the
                        // current tab is tapped again.
                        replaceFragmentWithClearBackStack(fragment, false)
                        return true
                    }
                    R.id.navigation_text_quote -> {
                        initActionBar(resources.getString(R.string.bottom_nav_text), false)
                        val fragment = TextQuotesFragment()
                        replaceFragmentWithClearBackStack(fragment, false)
                        return true
                    }
                    R.id.navigation_settings -> {
                        initActionBar(resources.getString(R.string.bottom_nav_settings), false)
                        val fragment = SettingsFragment()
                        replaceFragmentWithClearBackStack(fragment, false)
                        return true
                    }

                }
                return false
            }
        })
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // initView has put the image tab back, so the bar's restored selection follows it.
        navigationView.menu.findItem(R.id.navigation_image_quote).isChecked = true
    }

    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment)
        // Pushes the transaction with no name, so the first fragment has a back-stack entry that a
        // back press can pop.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        // The !! requires a fragment in the container, which initView places when the activity is
        // created.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        if (currentFragment is ImageQuotesFragment) {
            super.onBackPressed()
            // super may only pop the entry loadFragment added and leave an empty container, so
            // finish() makes sure the activity closes.
            finish()
        }else{
            // any other tab returns to the image quotes tab
            initActionBar(resources.getString(R.string.bottom_nav_image), false)
            val fragment = ImageQuotesFragment()
            replaceFragmentWithClearBackStack(fragment, false)
            // Switching fragments here bypasses the navigation listener, so the bottom bar's
            // checked item is set by hand to match.
            val item = navigationView.menu.findItem(R.id.navigation_image_quote)
            item.isChecked = true
        }
    }

}
