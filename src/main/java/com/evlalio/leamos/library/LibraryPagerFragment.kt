/*
 * Chooses between the tabbed library pager and an empty-state panel each time the fragment starts,
 * based on whether a user is logged in. Logged-out users see only NoBooksFragment in noBooksFrame,
 * while logged-in users see the ViewPager and its tabs with that frame hidden.
 */
package com.evlalio.leamos.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evlalio.leamos.R
import com.evlalio.leamos.library.adapters.LibraryPagerAdapter
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.replaceChildFragment

class LibraryPagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Checked in onStart rather than onCreateView, so a login or logout between starts
        // switches the layout the next time the fragment starts.
        if (!User.isLoggedIn()) {
            requireView().findViewById<ViewPager>(R.id.pagerLibrary).visibility = View.GONE
            requireView().findViewById<TabLayout>(R.id.libraryTabLayout).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.noBooksFrame).visibility = View.VISIBLE
            replaceChildFragment(NoBooksFragment(), R.id.noBooksFrame)
            return
        }

        requireView().findViewById<ViewPager>(R.id.pagerLibrary).visibility = View.VISIBLE
        requireView().findViewById<TabLayout>(R.id.libraryTabLayout).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.noBooksFrame).visibility = View.GONE

        // A new adapter is attached on every start; using childFragmentManager keeps the page
        // fragments nested under this fragment's lifecycle.
        requireView().findViewById<ViewPager>(R.id.pagerLibrary).adapter = LibraryPagerAdapter(requireContext(), childFragmentManager)

        // The true argument is autoRefresh, so the tabs repopulate whenever the pager's adapter
        // data changes.
        requireView().findViewById<TabLayout>(R.id.libraryTabLayout).setupWithViewPager(requireView().findViewById(R.id.pagerLibrary), true)
    }
}
