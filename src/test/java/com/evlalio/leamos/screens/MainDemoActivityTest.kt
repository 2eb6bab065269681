/*
 * Tests guest browsing from the intro screen. On the third intro page, the next button opens a
 * dialog, and that dialog's adult guest button starts MainDemoActivity. The test builds that
 * activity from the captured intent and reads its home rows from the BooksDemoFragment nested in
 * HomeFragment's child fragment manager. After switching to search and recreating the activity, it
 * checks that search is still the visible tab and Home is not.
 */
package com.evlalio.leamos.screens

import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evlalio.leamos.R
import com.evlalio.leamos.home.modules.booksDemo.BooksDemoFragment
import com.evlalio.leamos.login.IntroductionActivity
import com.evlalio.leamos.search.SearchFragment
import com.evlalio.leamos.server.ReplacementServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Guest browsing: the intro's "find" → Adult → MainDemoActivity with the server's home rows. */
@RunWith(RobolectricTestRunner::class)
class MainDemoActivityTest {

    @Test
    fun guestSeesTheServersRowsAndKeepsItsTabWhenRecreated() {
        ReplacementServer.ensureStarted()
        val intro = Robolectric.buildActivity(IntroductionActivity::class.java).setup().get()
        // Page index 2 is the third page, where next opens the guest dialog instead of paging.
        intro.findViewById<ViewPager>(R.id.pagerIntroduction).currentItem = 2
        idleUntil { true }
        intro.findViewById<Button>(R.id.btnNextPage).performClick()
        ShadowDialog.getLatestDialog().findViewById<ImageButton>(R.id.incognitoAdultBtn).performClick()
        val started = shadowOf(intro).nextStartedActivity
        assertEquals(MainDemoActivity::class.java.name, started.component!!.className)

        val controller = Robolectric.buildActivity(MainDemoActivity::class.java, started).setup()
        // Each call to this lambda looks up the fragment chain again, and any link in it may be
        // null until that fragment has loaded.
        val rows = { controller.get().supportFragmentManager.findFragmentByTag("HomeFragment")
            ?.childFragmentManager?.findFragmentByTag(BooksDemoFragment::class.simpleName)
            ?.view?.findViewById<RecyclerView>(R.id.home_content) }
        // leamos-texto: a banner row and the collections 1 and 2
        assertTrue(idleUntil { rows()?.adapter?.itemCount == 3 && texts(rows()!!).contains("Clásicos") })
        assertTrue(texts(rows()!!).containsAll(listOf("Para descubrir", "Novedades")))

        controller.get().findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_search
        idleUntil { true }
        // recreate destroys the activity and rebuilds it from saved state, and the selected search
        // tab must survive this.
        controller.recreate()
        idleUntil { true }
        val search = controller.get().supportFragmentManager.findFragmentByTag(SearchFragment::class.simpleName)
        assertTrue(search!!.isVisible)
        // Comparing with != true also passes when HomeFragment is absent after recreation.
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("HomeFragment")?.isVisible != true)
    }
}
