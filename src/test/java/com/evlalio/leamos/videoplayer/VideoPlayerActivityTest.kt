/*
 * Checks the subscription gate in front of the video player. Each test signs in through the
 * SignedIn helper. The player's intent comes either from the home screen walk in watchFromHome
 * (videos row, item card, play button) or straight from the navigation helper. Without a
 * subscription, the player starts the subscription screen, finishes and never configures its view.
 * With one registered through subscribedMain, it loads a URL built from the server URL and follows
 * the activity's lifecycle. An unknown media id ends with a toast and a finish. The `subscribed`
 * flag lets the @After hook cancel only subscriptions that a test created.
 */
package com.evlalio.leamos.videoplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.HomeFragment
import com.evlalio.leamos.home.modules.articles.ArticlesFragment
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.top
import com.evlalio.leamos.subscription.SignedIn
import com.evlalio.leamos.subscription.SignedIn.idleUntil
import com.evlalio.leamos.subscription.SubscriptionActivity
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.SubscriptionsManager
import com.evlalio.leamos.utils.SessionManager
import com.google.android.material.tabs.TabLayout
import com.longtailvideo.jwplayer.JWPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/** A video item's player, from the home's video row and behind the subscription the server knows of. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {

    /**
     * Set by subscribedMain right after registering, and read by endSubscription.
     */
    private var subscribed = false

    @After
    fun endSubscription() {
        // @After runs even after a failed assertion, so the cancellation is not skipped when a
        // test throws.
        if (subscribed) SignedIn.cancelSubscription()
    }

    /** Test data: ana subscribed through the server's register endpoint, as after a paid purchase. */
    private fun subscribedMain() = SignedIn.main("ana@example.com", "lectura123").also {
        val id = UUID.randomUUID()
        // The random id gives each run its own order id and purchase token.
        SubscriptionsManager.registerSubscription(it, "GPA.$id", "token-$id")
        subscribed = true
        // Blocks until the shared session reports subscribed, so callers can open the player
        // immediately.
        idleUntil { SessionManager.shared.subscripted }
    }

    /** The articles tab's "Videos" row: its cover opens the video's card, whose button starts the player. */
    private fun watchFromHome(main: MainActivity): Intent {
        // The home fragment is found by the class simple name used as its tag, and !! fails the
        // test at once if it is absent.
        val home = main.supportFragmentManager.findFragmentByTag(HomeFragment::class.simpleName)!!
        idleUntil { home.view != null }
        // Index 2 selects the tab whose page holds the articles fragment looked up next.
        home.requireView().findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(2)!!.select()
        // These are lambdas so that every poll looks the views up again, because the fragment and
        // its rows appear only after this point.
        val rows = { home.childFragmentManager.findFragmentByTag(ArticlesFragment::class.simpleName)?.view?.findViewById<RecyclerView>(R.id.home_content) }
        // Only attached children of the list are scanned, matched by the section title text. The
        // row is therefore found only while it is laid out.
        val row = { rows()?.let { r -> (0 until r.childCount).map { r.getChildAt(it) }.find { it.findViewById<TextView>(R.id.title_section)?.text == "Videos" } } }
        // the page's last row, below the screen: scrolled to as a user would
        idleUntil {
            // The scroll is repeated on every poll, with the item count read afresh. The wait ends
            // once the videos row has laid out its first item.
            rows()?.run { scrollToPosition(adapter!!.itemCount - 1) }
            row()?.findViewById<RecyclerView>(R.id.section_content)?.getChildAt(0) != null
        }
        // Clicking the first item's cover opens its card in the top fragment of the main screen.
        row()!!.findViewById<RecyclerView>(R.id.section_content).getChildAt(0).findViewById<View>(R.id.image).performClick()
        // The card is the first holder of the top fragment's list, looked up again on each call.
        val card = { (main.top().view?.findViewById<RecyclerView>(R.id.recyclerSemiView))?.findViewHolderForAdapterPosition(0)?.itemView }
        // Waiting for this exact title also confirms that the click opened the intended item.
        idleUntil { card()?.findViewById<TextView>(R.id.titleTextLbl)?.text == "Cómo se hace un libro" }
        card()!!.findViewById<View>(R.id.playItemBtn).performClick()
        // The play button records the player start on the main screen's shadow, and the tests
        // build the real activity from this intent.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun aUserWithoutSubscriptionLandsOnTheSubscriptionScreen() {
        val main = SignedIn.main("bruno@example.com", "clave456")
        // Checked before the player opens, so the redirect cannot come from a subscription left
        // over from another test.
        assertFalse(SessionManager.shared.subscripted)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, watchFromHome(main)).setup().get()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        assertTrue(player.isFinishing)
        // A null config shows that the player view was never given a playlist.
        assertNull(player.findViewById<JWPlayerView>(R.id.jwplayer).config)
    }

    @Test
    fun aSubscribedUserGetsThePlayerSetUpWithTheServersUrl() {
        val main = subscribedMain()
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, watchFromHome(main)).setup()
        val view = controller.get().findViewById<JWPlayerView>(R.id.jwplayer)
        // The configuration arrives after setup, so the test waits for it before reading it.
        idleUntil { view.config != null }
        // The URL is the server_url string followed by videos/jw-0001.mp4. single() also requires
        // the playlist to hold exactly one item.
        assertEquals(main.getString(R.string.server_url) + "videos/jw-0001.mp4", view.config.playlist.single().file)
        // The view's state string follows the activity: resumed after setup, and destroyed after
        // the pause, stop and destroy chain below.
        assertEquals("resumed", view.state)
        controller.pause().stop().destroy()
        assertEquals("destroyed", view.state)
    }

    @Test
    fun anUnknownMediaIdShowsTheErrorAndCloses() {
        val main = subscribedMain()
        // An id the server does not know. The shown message is the same one the app uses for a
        // missing subscription.
        NavigationUtils.showVideoPlayer(main, "jw-9999")
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ud. no posee suscripción activa", ShadowToast.getTextOfLatestToast())
        // One second of simulated clock lets the finish that follows the toast run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(player.isFinishing)
        assertNull(player.findViewById<JWPlayerView>(R.id.jwplayer).config)
    }
}
