/*
 * Hosts the home screen, where a tab bar switches a discover frame between books, audiobooks and
 * articles child screens and a settings button opens the profile screen. mCurrentFragmentClass is
 * the shared state: the tab callbacks and onResume both read and rewrite it to decide what to hide
 * and what to show. The tab listener, the profile manager and the event bus subscription are set
 * up in onStart, and the listener and subscription are torn down in onStop. A book-sync event
 * rebuilds the user's finished and recent book lists.
 */
package com.evlalio.leamos.home

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.events.events.BookReadingDataLoadedEvent
import com.evlalio.leamos.events.events.BooksSyncEvent
import com.evlalio.leamos.events.interfaces.BookReadingDataListener
import com.evlalio.leamos.home.modules.articles.ArticlesFragment
import com.evlalio.leamos.home.modules.audiobooks.AudiobooksFragment
import com.evlalio.leamos.home.modules.books.BooksFragment
import com.evlalio.leamos.home.modules.booksDemo.BooksDemoFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.ProfileFragment
import com.evlalio.leamos.profile.ProfileManager
import com.evlalio.leamos.utils.addFragment
import com.evlalio.leamos.utils.hideChild
import com.evlalio.leamos.utils.showChild
import de.greenrobot.event.EventBus
import kotlin.reflect.KClass

class HomeFragment: Fragment(), BookReadingDataListener{

    /**
     * Class of the child screen shown in the discover frame; it starts as the logged-in books
     * screen and is corrected in onResume when the user is not logged in.
     */
    private var mCurrentFragmentClass: KClass<*> = BooksFragment::class;
    /**
     * Kept in a field so that onStop removes the exact instance that onStart added.
     */
    private lateinit var mTabSelectedListener: TabLayout.OnTabSelectedListener;
    /**
     * Created in onStart only when an activity is attached; the settings click checks
     * isInitialized, so an early click does nothing.
     */
    private lateinit var mProfileManager: ProfileManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onResume() {
        super.onResume()

        val userSettingsButton: ImageButton = view!!.findViewById(R.id.configProfileButton)
        userSettingsButton.setOnClickListener {
            if (this::mProfileManager.isInitialized) {
                activity?.let { activity ->
                    var fragment = ProfileFragment.newInstance(mProfileManager)
                    activity.addFragment(fragment, R.id.content_frame, true)
                }
            }
        }

        // Picks the books screen that fits the current login state; this is re-evaluated on every
        // resume.
        val booksClass = if (User.isLoggedIn()) BooksFragment::class else BooksDemoFragment::class
        // Only a books screen is swapped, so audiobooks or articles stay as they are. Example: the
        // demo screen is showing and the user is now logged in, so the demo is hidden and
        // BooksFragment becomes current.
        if (mCurrentFragmentClass != AudiobooksFragment::class && mCurrentFragmentClass != ArticlesFragment::class) {
            if (mCurrentFragmentClass != booksClass) hideChild(mCurrentFragmentClass)
            mCurrentFragmentClass = booksClass
        }
        // Runs on every resume, whichever tab is current.
        showChild(R.id.discoverFrame,  mCurrentFragmentClass )
    }

    override fun onStart() {
        super.onStart()

        // The light status bar flag and statusBarColor are applied only from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window? = activity?.window

            if (window != null) {
                window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.background)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        mTabSelectedListener = object : TabLayout.OnTabSelectedListener{
                override fun onTabReselected(tab: TabLayout.Tab?) {}

                // Hides the class that is still stored, so this must run before onTabSelected
                // overwrites it.
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    hideChild(mCurrentFragmentClass)
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Position 1 is audiobooks and 2 is articles; any other position, including 0,
                    // falls back to the books screen that matches the login state.
                    mCurrentFragmentClass = when(tab.position){
                        1 -> AudiobooksFragment::class
                        2 -> ArticlesFragment::class
                        else -> { if(User.isLoggedIn()) BooksFragment::class else BooksDemoFragment::class }
                    }
                    showChild(R.id.discoverFrame,  mCurrentFragmentClass )
                }
        }

        view!!.findViewById<TabLayout>(R.id.homeTabLayout).apply {
            addOnTabSelectedListener(mTabSelectedListener)
        }

        this.activity?.let {
            mProfileManager = ProfileManager(it)
        }

        // The guard keeps a repeated onStart from registering twice, which EventBus rejects.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        view!!.findViewById<TabLayout>(R.id.homeTabLayout).apply {
            removeOnTabSelectedListener(mTabSelectedListener)
        }

        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }

        super.onStop()
    }

    /**
     * Rebuilds both user book lists from MyBook records whenever books are synced, then announces
     * the refresh.
     */
    override fun onEvent(event: BooksSyncEvent?) {
        // Update User books because something changed in the books list.
        // Finished
        val bookArray = MyBook.getMyFinishedBooks()
        // Each record becomes a fresh Book keyed by its id. If loading reading data throws, the
        // error is logged and the Book is kept with only isbn set, so 3 records always give 3
        // books.
        val bookList = ArrayList(bookArray.map { book ->
            Book().apply bookReadingData@{
                // Add Book Reading Data
                isbn = book.id
                try {
                    loadReadingData()
                } catch(excp: Exception){
                    Log.d("BooksFragment", excp.message ?: "Error loading data")
                }
            }
        })
        User.updateFinished(bookList)

        // Library
        val bookArray2 = MyBook.getLastTwoMonthBooks()
        val bookList2 = ArrayList(bookArray2.map { book ->
            Book().apply bookReadingData@{
                // Add Book Reading Data
                isbn = book.id
                try {
                    loadReadingData()
                } catch(excp: Exception){
                    Log.d("BooksFragment", excp.message ?: "Error loading data")
                }
            }
        })
        User.updateLibrary(bookList2)

        // Sent after both lists are updated, so listeners see the new data.
        EventDispatcher.libraryRefreshed(null)
    }

    override fun onEvent(event: BookReadingDataLoadedEvent?) {

    }
}
