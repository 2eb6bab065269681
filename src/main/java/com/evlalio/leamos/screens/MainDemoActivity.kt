/*
 * Runs the same bottom-navigation shell as MainActivity with fewer services: no first-launch
 * sign-in, data sync, deep links or notification actions. The current fragment class is saved on
 * recreation and restored in onResume, which also reads kids mode from the session again on every
 * resume. Selecting a tab pops the back stack, falls back to OfflineFragment without a connection
 * (except for the library) and shows fragments by class. A KidsModeEvent from EventBus restyles
 * the bar and swaps Home through reloadFragmentTo.
 */
package com.evlalio.leamos.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.amplitude.api.Amplitude
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.KidsModeEvent
import com.evlalio.leamos.events.interfaces.KidsModeListener
import com.evlalio.leamos.home.HomeFragment
import com.evlalio.leamos.home.HomeKidsFragment
import com.evlalio.leamos.library.LibraryPagerFragment
import com.evlalio.leamos.library.kids.LibraryKidsFragment
import com.evlalio.leamos.search.SearchFragment
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.Network.BookDownloadManager
import com.evlalio.leamos.utils.Network.ConnectionManager
import com.evlalio.leamos.utils.Network.CustomFirebaseListenerService
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.utils.hide
import com.evlalio.leamos.utils.show
import com.evlalio.leamos.views.CustomAlertDialog
import de.greenrobot.event.EventBus
import kotlin.reflect.KClass

class MainDemoActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener, KidsModeListener, OfflineFragment.OnOfflineListener {
    private var haveChangedStatus = false
    private var mInKidsMode = false
    /**
     * Tracks the fragment on screen; every hide and show looks it up by this class.
     */
    private var mCurrentFragmentClass : KClass<*> = HomeFragment::class
    private var lastFragmentShown : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_demo)

        // A non-null bundle means the activity was recreated: the saved tab is remembered and
        // shared services are set up again with the stored session.
        if (null != savedInstanceState) {
            haveChangedStatus = savedInstanceState.getBoolean(GOES_TO_BACK_OR_CHANGE_VIEW, false)
            lastFragmentShown = savedInstanceState.getString(LAST_FRAGMENT_SHOWN, "")

            // re-initialize shared services when the activity is restored from saved state
            EventsManager.initialize(this)
            val session = SessionManager.shared
            // The session is initialized only once, but Cognito is started again on every restore.
            if (!session.isInit) {
                session.initialize(applicationContext)
            }

            session.initCognito()
        }
        initServices()
    }

    override fun onResume() {
        super.onResume()

        // Reading kids mode on every resume means a change made elsewhere in the session applies
        // the next time this activity resumes.
        mInKidsMode = SessionManager.shared.isKidsMode

        if (haveChangedStatus) {
            // Names other than these three leave mCurrentFragmentClass unchanged, which after a
            // recreation is the HomeFragment default.
            if (lastFragmentShown == SearchFragment::class.simpleName) {
                mCurrentFragmentClass = SearchFragment::class
            } else if (lastFragmentShown == LibraryPagerFragment::class.simpleName) {
                mCurrentFragmentClass = LibraryPagerFragment::class
            }else if (lastFragmentShown == LibraryKidsFragment::class.simpleName) {
                mCurrentFragmentClass = LibraryKidsFragment::class
            }
            haveChangedStatus = false
        }

        // In kids mode an adult Home is swapped for HomeKidsFragment; other tabs are kept.
        if (mInKidsMode) {
            makeItKidsMode()
            if(mCurrentFragmentClass.simpleName.equals(HomeFragment::class.simpleName)){
                mCurrentFragmentClass = HomeKidsFragment::class
            }
        }

        show(R.id.content_frame, mCurrentFragmentClass)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Always true, so every recreation restores the tab.
        outState.putBoolean(GOES_TO_BACK_OR_CHANGE_VIEW, true)
        outState.putString(LAST_FRAGMENT_SHOWN, mCurrentFragmentClass.simpleName)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        Amplitude.getInstance().clearUserProperties()
        BookDownloadManager.destroy()
        super.onDestroy()
    }

    /**
     * Finishes only from Home or HomeKids with an empty back stack; otherwise it selects Home,
     * which runs onNavigationItemSelected. super is not called.
     */
    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        if (mCurrentFragmentClass.simpleName.equals(HomeFragment::class.simpleName)
                || mCurrentFragmentClass.simpleName.equals(HomeKidsFragment::class.simpleName)) {

            if (supportFragmentManager.backStackEntryCount == 0) {
                finish()
                return
            }
        }
        val bottomNav = findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNav.selectedItemId = R.id.nav_home
    }

    //region Navigation View Listener
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val fragmentManager = this.supportFragmentManager

        // Each pass pops the top entry when its class differs from the current fragment class.
        while (fragmentManager.backStackEntryCount > 0) {

            val backEntry = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)

            if (backEntry.javaClass != mCurrentFragmentClass.java){
                fragmentManager.popBackStackImmediate()
            }
        }

        val bottomNav = findViewById<BottomNavigationView>(R.id.navigationView)

        // Returning before hide keeps the current fragment visible when its own tab is selected
        // again; OfflineFragment is replaced (its retry selects Home again).
        if (item.itemId == bottomNav.selectedItemId && mCurrentFragmentClass != OfflineFragment::class) {
            return true;
        }

        // Hidden before mCurrentFragmentClass changes, because hide finds the fragment by that
        // class.
        hide(mCurrentFragmentClass)

        // Offline, every tab except the library shows OfflineFragment.
        if (!ConnectionManager.checkConnection(this) && item.itemId != R.id.nav_library) {
            mCurrentFragmentClass = OfflineFragment::class
            show(R.id.content_frame, mCurrentFragmentClass)
            return true
        }

        //region when(item.itemId) {
        when(item.itemId) {
            R.id.nav_home -> {
                EventsManager.logVisited("Descubrir")
                if(!mInKidsMode) {
                    mCurrentFragmentClass = HomeFragment::class
                }else {
                    mCurrentFragmentClass = HomeKidsFragment::class
                }
            }
            R.id.nav_library   -> {
                EventsManager.logVisited("Biblioteca")
                if(!mInKidsMode) {
                    mCurrentFragmentClass = LibraryPagerFragment::class
                }else {
                    mCurrentFragmentClass = LibraryKidsFragment::class
                }
            }
            R.id.nav_search ->  {
                EventsManager.logVisited("Buscar")
                mCurrentFragmentClass = SearchFragment::class
            }
        }
        //endregion
        overridePendingTransition(0, 0)
        show(R.id.content_frame, mCurrentFragmentClass)
        return true
    }
    //endregion

    override fun onShowLibraryClicked() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNav.selectedItemId = R.id.nav_library
    }
    override fun onTryReconnectionClicked() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNav.selectedItemId = R.id.nav_home
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val itemReqCode = 10001
        val resultCanceled = Activity.RESULT_CANCELED

        // Only a cancelled result for request 10001 is handled, by showing the subscription
        // success dialog.
        if (requestCode == itemReqCode && resultCode == resultCanceled) {
            CustomAlertDialog.showSuccessSubscription(this)
        }
    }
    //region Private Functions
    private fun initServices() {
        // Runs from onCreate after setContentView, because the navigation bar is looked up here.
        BookDownloadManager.init(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val bottomNav = findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNav.setOnNavigationItemSelectedListener(this)
        CustomFirebaseListenerService.forceRefresh(this)
        // A failed registration is ignored, and kids-mode events then do not arrive.
        try {
            EventBus.getDefault().register(this)
        }
        catch (ex: Exception){}
    }

    private fun makeItKidsMode(){
        val bottomMenu = findViewById<BottomNavigationView>(R.id.navigationView)
        // Only hides menu item 1, leaving it enabled, and applies the kids colors; makeItAdultMode
        // shows the item again.
        var library = bottomMenu.menu.getItem(1)
        library.setVisible(false)
        bottomMenu.setItemBackgroundResource(R.color.white)
        bottomMenu.setBackgroundResource(R.color.white)
        bottomMenu.setItemTextColor(bottomMenu.resources.getColorStateList(R.color.menu_item_kids))
        bottomMenu.setItemIconTintList(bottomMenu.resources.getColorStateList(R.color.menu_item_kids))
    }

    private fun makeItAdultMode(){
        val bottomMenu = findViewById<BottomNavigationView>(R.id.navigationView)
        var library = bottomMenu.menu.getItem(1)
        library.setVisible(true)
        bottomMenu.setItemBackgroundResource(R.color.menuBkgdColor)
        bottomMenu.setBackgroundResource(R.color.menuBkgdColor)
        bottomMenu.setItemTextColor(bottomMenu.resources.getColorStateList(R.color.menu_item))
        bottomMenu.setItemIconTintList(bottomMenu.resources.getColorStateList(R.color.menu_item))
    }

    override fun onEvent(event: KidsModeEvent) {
        mInKidsMode = event.kidsMod

        // Restyling and the Home swap run on the main thread; checking the menu item afterwards
        // does not fire a new selection.
        runOnUiThread {
            if(event.kidsMod) {
                makeItKidsMode()
                reloadFragmentTo(HomeKidsFragment::class)
            } else {
                makeItAdultMode()
                reloadFragmentTo(HomeFragment::class)
            }
            findViewById<BottomNavigationView>(R.id.navigationView).menu.findItem(R.id.nav_home).isChecked = true
        }
    }

    /**
     * Hides the current fragment, shows the new one and then records its class, so the next hide
     * targets the fragment now on screen.
     */
    private fun reloadFragmentTo(newFragmentClass: KClass<out Fragment>) {
        hide(mCurrentFragmentClass)
        overridePendingTransition(0,0)
        show(R.id.content_frame, newFragmentClass)
        mCurrentFragmentClass = newFragmentClass
    }
    //endregion
}
