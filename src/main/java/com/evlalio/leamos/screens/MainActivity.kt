/*
 * Hosts the main screens behind a bottom navigation bar, swapping fragments by class with the show
 * and hide helpers and recording the shown one in mCurrentFragmentClass. onCreate sets up
 * analytics, the signed-in session, data sync and favourites through initServices. onResume picks
 * the fragment to show: it first restores the saved tab after a recreation and swaps Home for its
 * kids version in kids mode, then handles a pending deep link or notification action one second
 * later. Kids-mode changes arrive as a KidsModeEvent over EventBus and restyle the bar. Without a
 * connection, any tab except the library shows OfflineFragment, whose buttons call back here.
 */
package com.evlalio.leamos.screens

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback
import com.amazonaws.mobileconnectors.cognito.Record
import com.amplitude.api.Amplitude
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.InstallStatus
import com.evlalio.leamos.R
import com.evlalio.leamos.alarms.MyReceiver
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.events.events.FavouritesDataLoadedEvent
import com.evlalio.leamos.events.events.FavouritesLoadedEvent
import com.evlalio.leamos.events.events.KidsModeEvent
import com.evlalio.leamos.events.interfaces.FavouritesListener
import com.evlalio.leamos.events.interfaces.KidsModeListener
import com.evlalio.leamos.home.HomeFragment
import com.evlalio.leamos.home.HomeKidsFragment
import com.evlalio.leamos.library.LibraryPagerFragment
import com.evlalio.leamos.library.kids.LibraryKidsFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.ProfileFragment
import com.evlalio.leamos.search.SearchFragment
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.BookDownloadManager
import com.evlalio.leamos.utils.Network.ConnectionManager
import com.evlalio.leamos.utils.Network.CustomFirebaseListenerService
import com.evlalio.leamos.utils.Network.SubscriptionsManager
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.utils.hide
import com.evlalio.leamos.utils.replaceFragment
import com.evlalio.leamos.utils.show
import com.evlalio.leamos.views.CustomAlertDialog
import de.greenrobot.event.EventBus
import kotlin.reflect.KClass

/**
 * Saved-state keys used by MainDemoActivity; MainActivity writes the same literal strings
 * directly.
 */
const val GOES_TO_BACK_OR_CHANGE_VIEW = "changed_status"
const val LAST_FRAGMENT_SHOWN = "last_fragment"

class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    KidsModeListener, OfflineFragment.OnOfflineListener, FavouritesListener {
    /**
     * Class of the fragment on screen; hide and show look fragments up by this class, so it must
     * always match what is displayed.
     */
    private var mCurrentFragmentClass: KClass<out Fragment> = HomeFragment::class

    /**
     * Simple class name read from saved state; it is applied to mCurrentFragmentClass only on the
     * next onResume.
     */
    private var lastFragmentShown: String = ""
    private var kidsMode: Boolean = false
    /**
     * True only between a restore from saved state and the onResume that consumes it.
     */
    private var haveChangedStatus: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val newBundle = null
        // Passing null instead of savedInstanceState means the fragment manager restores no
        // fragments; the saved bundle is still read below to find the tab to reopen, and onResume
        // recreates that fragment with show.
        super.onCreate(newBundle)

        setContentView(R.layout.activity_main)

        savedInstanceState?.let {
            it.getBoolean("changed_status", false).let {
                haveChangedStatus = it
            }

            it.getString("last_fragment", "")?.let {
                lastFragmentShown = it
            }
        }

        // EventsManager is set up once per process, together with restoring the signed-in user, so
        // a recreated activity skips both.
        if (!EventsManager.isInitialized()) {
            EventsManager.initialize(this)
            loginRegisteredUser()
        }

        val lastCheckSharedPreferences =
            getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE)
        val showSuccessSubscriptionMessage =
            lastCheckSharedPreferences.getBoolean("success_subscription_msg", false)
        // A missing skip_subscription key defaults to true, which suppresses the message.
        var skipSubscription = lastCheckSharedPreferences.getBoolean("skip_subscription", true)

        if (showSuccessSubscriptionMessage && !skipSubscription) {
            // The flag is cleared before the overlay is shown, so the success message appears at
            // most once.
            lastCheckSharedPreferences.edit().putBoolean("success_subscription_msg", false).apply()
            findViewById<View>(R.id.fullScreenMessage).apply {
                visibility = View.VISIBLE
                bringToFront()

                // OK asks the user to pick a mode; the choice is broadcast as a kids-mode event
                // and stored in the session, and the overlay hides as soon as the dialog opens.
                findViewById<Button>(R.id.okButton).setOnClickListener {
                    CustomAlertDialog.showSelectionModeDialog(
                        this@MainActivity,
                        User.fullname
                    ) { mode ->
                        val kidsMode = mode == CustomAlertDialog.Mode.Kids

                        EventDispatcher.kidsMode(kidsMode)
                        SessionManager.shared.isKidsMode = kidsMode
                    }

                    visibility = View.GONE
                }
            }
        }

        // Runs after setContentView, because initServices looks up the navigation bar.
        initServices()
        checkPendingUpdates()
        EventsManager.checkForGVReaderErrors(this)
    }

    /**
     * super is not called, so Back never pops fragments directly: outside Home, or with entries on
     * the back stack, it selects the Home tab, and onNavigationItemSelected clears the stack.
     */
    override fun onBackPressed() {
        if ((mCurrentFragmentClass.simpleName.equals(HomeFragment::class.simpleName) ||
                    mCurrentFragmentClass.simpleName.equals(HomeKidsFragment::class.simpleName)) &&
            supportFragmentManager.backStackEntryCount == 0) {
            finish()
            return
        }

        findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_home
    }

    override fun onResume() {
        super.onResume()

        // A value of "0" schedules the welcome alarm and is then set to "1", so later resumes skip
        // it.
        if (SessionManager.shared.firstNoti.equals("0")) {
            generateWelcomeNotification()
            SessionManager.shared.firstNoti = "1"
        }

        if (haveChangedStatus) {
            // Names other than Search and the two library fragments, including Home, HomeKids and
            // OfflineFragment, fall back to HomeFragment; for example, a saved "SearchFragment"
            // reopens the search tab.
            mCurrentFragmentClass = when (lastFragmentShown) {
                SearchFragment::class.simpleName -> {
                    SearchFragment::class
                }
                LibraryPagerFragment::class.simpleName -> {
                    LibraryPagerFragment::class
                }
                LibraryKidsFragment::class.simpleName -> {
                    LibraryKidsFragment::class
                }
                else -> {
                    HomeFragment::class
                }
            }
            haveChangedStatus = false
        }

        // In kids mode the bar is restyled on every resume, and an adult Home is swapped for
        // HomeKidsFragment; other tabs stay as they are.
        if (kidsMode) {
            makeItKidsMode()
            if (mCurrentFragmentClass.simpleName.equals(HomeFragment::class.simpleName)) {
                mCurrentFragmentClass = HomeKidsFragment::class
            }
        }

        show(R.id.content_frame, mCurrentFragmentClass)
        intent?.let { intent ->
            val handler = Handler(Looper.getMainLooper())
            // The intent is handled one second later on the main looper; a data URI takes priority
            // over an action and re-runs sign-in before the deep link opens.
            handler.postDelayed({
                val action: String? = intent.action

                if (intent.data != null) {
                    loginRegisteredUser()
                    NavigationUtils.showDeepLink(this, R.id.content_frame, this.intent)
                } else {
                    // The "read" action resolves the download of the book with the given ISBN when
                    // User.getBookByIsbn finds it, and the "disable" action sets disableNotis to
                    // "1".
                    if (action == MyReceiver.MyActions.read.toString()) {
                        val isbn = intent.getStringExtra("bookIsbn")
                        if (isbn != null) {
                            User.getBookByIsbn(isbn)?.let { book ->
                                BookDownloadManager.getInstance().resolve(book)
                            }
                        }
                    } else if (action == MyReceiver.MyActions.disable.toString()) {
                        SessionManager.shared.disableNotis = "1"
                    } else {
                        println("Nothing to do ...")
                    }
                }

                // Clearing the intent stops the next onResume from handling the same link or
                // action again.
                setIntent(null)
            }, 1000)
        }
    }

    /**
     * Does nothing without a stored idToken; otherwise it initializes the session once, starts
     * Cognito again and sets the analytics user ID to the user's email.
     */
    fun loginRegisteredUser() {
        if (SessionManager.shared.idToken.isNotEmpty()) {
            SessionManager.shared.let {
                if (!it.isInit) {
                    it.initialize(this.applicationContext)
                }
                it.initCognito()
            }

            EventsManager.setUserID(User.email)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Always marks the state as changed, so any recreation restores, in onResume, the tab
        // named by the current fragment class.
        outState.putBoolean("changed_status", true)
        outState.putString("last_fragment", mCurrentFragmentClass.simpleName)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        /* Amplitude */
        Amplitude.getInstance().clearUserProperties()

        // Tears down the download manager that initServices initialized with this activity.
        BookDownloadManager.destroy()
        super.onDestroy()
    }

    private fun initServices() {
        SessionManager.shared.initCognito()

        // Registration comes before User.loadFavourites below, so the FavouritesLoadedEvent that
        // follows can reach onEvent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Kids mode is read once here; later changes arrive through KidsModeEvent.
        kidsMode = SessionManager.shared.isKidsMode
        BookDownloadManager.init(this)
        SubscriptionsManager.check(this)

        // After a successful sync or a dataset merge, book and event data are synced again on the
        // UI thread; returning true from onDatasetsMerged lets the Cognito sync continue.
        Book.syncData(object: DefaultSyncCallback(){
            override fun onSuccess(dataset: Dataset, newRecords: MutableList<Record>?) {
                super.onSuccess(dataset, newRecords)

                runOnUiThread {
                    MyBook.syncData()
                    EventsManager.syncData()
                }
            }

            override fun onDatasetsMerged(dataset: Dataset, datasetNames: MutableList<String>?): Boolean {
                runOnUiThread {
                    MyBook.syncData()
                    EventsManager.syncData()
                }

                return true
            }
        })

        User.loadFavourites(this)
        Highlight.loadHighlights()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        CustomFirebaseListenerService.forceRefresh(this)

        val bottomNavigationView =
            findViewById<BottomNavigationView>(R.id.navigationView)
        // Both tab taps and programmatic changes to selectedItemId reach onNavigationItemSelected.
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
    }

    private fun makeItKidsMode() {
        val bottomNavigationView =
            findViewById<BottomNavigationView>(R.id.navigationView)
        // The menu item at index 1 is disabled and hidden in kids mode, and makeItAdultMode
        // restores it.
        bottomNavigationView.menu.getItem(1).isEnabled = false
        bottomNavigationView.menu.getItem(1).isVisible = false

        bottomNavigationView.setItemBackgroundResource(R.color.white)
        bottomNavigationView.setBackgroundResource(R.color.white)
        // Text and icons use the same color state list, so both follow the checked state.
        bottomNavigationView.itemTextColor = AppCompatResources.getColorStateList(
            this,
            R.color.menu_item_kids
        )
        bottomNavigationView.itemIconTintList = AppCompatResources.getColorStateList(
            this,
            R.color.menu_item_kids
        )
    }

    private fun makeItAdultMode() {
        val bottomNavigationView =
            findViewById<BottomNavigationView>(R.id.navigationView)
        bottomNavigationView.menu.getItem(1).isEnabled = true
        bottomNavigationView.menu.getItem(1).isVisible = true

        bottomNavigationView.setItemBackgroundResource(R.color.menuBkgdColor)
        bottomNavigationView.setBackgroundResource(R.color.menuBkgdColor)
        bottomNavigationView.itemTextColor =
            AppCompatResources.getColorStateList(this, R.color.menu_item)
        bottomNavigationView.itemIconTintList = AppCompatResources.getColorStateList(
            this,
            R.color.menu_item
        )
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Each pass looks at the top back-stack entry and pops it when its class differs from the
        // current fragment's class.
        while (supportFragmentManager.backStackEntryCount > 0) {
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            if (backStackEntry.javaClass != mCurrentFragmentClass.java) {
                supportFragmentManager.popBackStackImmediate()
            }
        }

        // Re-selecting the current tab keeps the shown fragment and does not log another visit,
        // unless it shows OfflineFragment (its retry selects Home again).
        if (item.itemId == findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId
            && mCurrentFragmentClass != OfflineFragment::class) {
            return true
        }

        // The old fragment is hidden before the new class is chosen, because hide looks it up by
        // mCurrentFragmentClass.
        hide(mCurrentFragmentClass)

        // Offline, every tab except the library shows OfflineFragment, so the library stays
        // reachable without a connection.
        if (!ConnectionManager.checkConnection(this) &&
            item.itemId != R.id.nav_library) {
            mCurrentFragmentClass = OfflineFragment::class
            show(R.id.content_frame, mCurrentFragmentClass)

            return true
        }

        // The kids flag picks the Home and Library variants, and each branch logs the visited
        // section under a fixed name.
        when (item.itemId) {
            R.id.nav_home -> {
                EventsManager.logVisited("Descubrir")
                mCurrentFragmentClass =
                    if (kidsMode) HomeKidsFragment::class else HomeFragment::class
            }
            R.id.nav_library -> {
                EventsManager.logVisited("Biblioteca")
                mCurrentFragmentClass =
                    if (!kidsMode) LibraryPagerFragment::class else LibraryKidsFragment::class
            }
            R.id.nav_search -> {
                EventsManager.logVisited("Buscar")
                mCurrentFragmentClass = SearchFragment::class
            }
        }

        // With zero animations the tab switch is instant.
        overridePendingTransition(0, 0)
        show(R.id.content_frame, mCurrentFragmentClass)

        // Returning true lets the bar mark the item as selected.
        return true
    }

    /**
     * Selecting the library tab goes through onNavigationItemSelected, just like a tap.
     */
    override fun onShowLibraryClicked() {
        findViewById<BottomNavigationView>(R.id.navigationView).apply {
            selectedItemId = R.id.nav_library
        }
    }

    /**
     * Selecting Home passes the re-selection check even when Home is already selected, because the
     * current class is OfflineFragment.
     */
    override fun onTryReconnectionClicked() {
        findViewById<BottomNavigationView>(R.id.navigationView).apply {
            selectedItemId = R.id.nav_home
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults, as from an interrupted request, throws on index 0 and is
        // swallowed along with any other exception. Request code 1 resumes the current book's
        // download, and code 2 opens the gallery in an attached ProfileFragment.
        try {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1) {
                    User.getCurrentBook()?.let { book ->
                        BookDownloadManager.getInstance().resolve(book)
                    }
                } else if (requestCode == 2) {
                    supportFragmentManager.fragments.firstOrNull {
                        it is ProfileFragment
                    }?.let {
                        (it as ProfileFragment).showGallery()
                    }
                } else {
                    println("Nothing to do")
                }
            }
        } catch (e : Exception) {}
    }

    private fun checkPendingUpdates() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Only an update that has already finished downloading gets the indefinite RESTART
        // snackbar, whose action calls completeUpdate to install it.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {

                val snackbar = Snackbar.make(
                    findViewById(R.id.navigationView),
                    resources.getString(R.string.tv_update_downloaded),
                    Snackbar.LENGTH_INDEFINITE)
                snackbar.setAction("RESTART") {
                    appUpdateManager.completeUpdate()

                }
                snackbar.setActionTextColor(AppCompatResources.getColorStateList(this, R.color.black))
                snackbar.show()
            }
        }
    }

    private fun generateWelcomeNotification() {
        val intent = Intent(this, MyReceiver::class.java)
        intent.putExtra("notification_value", 0)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so scheduling
        // again replaces the earlier alarm.
        val sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager: AlarmManager =
            getSystemService(ALARM_SERVICE) as AlarmManager
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an Int; ELAPSED_REALTIME counts from
        // boot and does not wake the device, so the alarm fires at the first wake after that
        // point.
        val mornIn24Hour =
            SystemClock.elapsedRealtime() + 1000 * 60 * 60 * 24 // Fires once, 24 hours from now
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            mornIn24Hour, sender
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 10001 with RESULT_CANCELED shows the subscription success dialog; request 6411
        // with RESULT_OK stores the picked image URI as the user photo and refreshes an attached
        // ProfileFragment. All other results are ignored.
        if (requestCode == 10001 &&
            resultCode == Activity.RESULT_CANCELED) {
            CustomAlertDialog.showSuccessSubscription(this)
            return
        } else if (requestCode == 6411 &&
            resultCode == Activity.RESULT_OK) {
            val selectedImage = data?.data
            selectedImage?.let {
                SessionManager.shared.userPhoto = it.toString()
            }

            supportFragmentManager.fragments.firstOrNull {
                it is ProfileFragment
            }?.let {
                (it as ProfileFragment).resetUI()
            }

            return
        }
    }

    // region Kids mode events
    override fun onEvent(event: KidsModeEvent) {
        // The flag is stored first so that later tab selections pick the right variants; the
        // fragment swap itself is posted to the main thread.
        kidsMode = event.kidsMod

        runOnUiThread {
            if (event.kidsMod) {
                makeItKidsMode()
                // A fresh Home or HomeKids fragment replaces the content, and the Home item is
                // checked.
                replaceFragment(HomeKidsFragment(), R.id.content_frame)
            } else {
                makeItAdultMode()
                replaceFragment(HomeFragment(), R.id.content_frame)
            }
            findViewById<BottomNavigationView>(R.id.navigationView).menu.findItem(R.id.nav_home).isChecked = true
        }
    }
    // endregion

    // region Favourites
    override fun onEvent(event: FavouritesLoadedEvent?) {
        // Once the favourites list has loaded, the detailed data for those favourites is
        // requested; the event that signals its completion is ignored here.
        User.loadFavouritesData(this, User.getFavourites())
    }

    override fun onEvent(event: FavouritesDataLoadedEvent?) {}
    // endregion
}
