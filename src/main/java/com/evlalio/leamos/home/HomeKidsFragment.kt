/*
 * Kids variant of the home screen: it shows one kids child screen in its pager container, colours
 * the status bar with the kids background and offers the same profile button as the main home. The
 * profile manager and the event bus subscription are created in onStart, and the subscription is
 * dropped in onStop. A book sync rebuilds only the library list, from the last two months' records
 * fetched with the true flag, and then announces the refresh.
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
import androidx.fragment.app.FragmentActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.events.events.BookReadingDataLoadedEvent
import com.evlalio.leamos.events.events.BooksSyncEvent
import com.evlalio.leamos.events.interfaces.BookReadingDataListener
import com.evlalio.leamos.home.modules.booksKids.KidsFragment
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.MyBook
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.ProfileFragment
import com.evlalio.leamos.profile.ProfileManager
import com.evlalio.leamos.utils.addFragment
import com.evlalio.leamos.utils.showChild
import de.greenrobot.event.EventBus

class HomeKidsFragment: Fragment(), BookReadingDataListener{

    private lateinit var mProfileManager: ProfileManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_kids, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The colour and light-status flag need API 23, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window? = activity?.window
            if (window != null) {
                window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.kids_background)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

        // Runs only while attached to an activity.
        activity?.apply {
            showChild(R.id.homeKidsPager,  KidsFragment::class)
        }

        // Recreated on every start, so the profile screen opened from the button uses the latest
        // manager.
        this.mProfileManager = ProfileManager(this.activity as FragmentActivity)

        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
    }

    override fun onResume() {
        super.onResume()

        val userSettingsButton: ImageButton = view!!.findViewById(R.id.configProfileButton)
        // The listener is reattached on each resume; isInitialized guards against a click before
        // onStart has run.
        userSettingsButton.setOnClickListener {
            if (this::mProfileManager.isInitialized) {
                activity?.let { activity ->
                    var fragment = ProfileFragment.newInstance(mProfileManager)
                    activity.addFragment(fragment, R.id.content_frame, true)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Paired with the guarded register in onStart, so the fragment receives no events while
        // stopped.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Unlike the main home screen, only the library list is rebuilt here; the finished list is
     * left untouched.
     */
    override fun onEvent(event: BooksSyncEvent?) {
        val bookArray = MyBook.getLastTwoMonthBooks(true)
        // A failed reading-data load is logged, and the Book still enters the list with just its
        // isbn.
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
        User.updateLibrary(bookList)

        EventDispatcher.libraryRefreshed(null)
    }

    override fun onEvent(event: BookReadingDataLoadedEvent?) {

    }
}
