/*
 * Drives the purchase screen in Robolectric along two paths. In the first, the screen is opened
 * with the skip button and a body text. The test waits until the billing client reports no
 * products through a toast. The skip button then starts the demo main screen and finishes, and the
 * session stays unsubscribed. In the second, a signed-in main screen opens the screen through the
 * navigation helper and a purchase is registered with the server. The test then waits until the
 * screen finishes with the success result and the session reads as subscribed. The `subscribed`
 * flag tells the @After hook whether a subscription must be cancelled.
 */
package com.evlalio.leamos.subscription

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.evlalio.leamos.R
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.subscription.SignedIn.idleUntil
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.Network.SubscriptionsManager
import com.evlalio.leamos.utils.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The purchase screen under the real billing client (no store here) and the path after a paid purchase. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {

    /**
     * Set only after a registration has been sent, so endSubscription cancels only in the test
     * that subscribed.
     */
    private var subscribed = false

    @After
    fun endSubscription() {
        // Cancelling in @After, not at the end of the test body, means it still runs when an
        // assertion has thrown midway.
        if (subscribed) SignedIn.cancelSubscription()
    }

    @Test
    fun withoutAStoreTheScreenEndsUnpaidAndSkipGoesOn() {
        val app = RuntimeEnvironment.getApplication()
        // Initialised before the activity is built, since both the screen and the subscripted
        // check below go through this shared session.
        SessionManager.shared.initialize(app)
        val intent = Intent(app, SubscriptionActivity::class.java)
            .putExtra(SHOW_SKIP_BUTTON, true).putExtra(SUBSCRIPTION_TEXT_BODY_ID, R.string.subscription_text_from_reader)
        // setup() takes the activity through create, start and resume, so the layout exists and
        // the product lookup has begun before the text is checked.
        val controller = Robolectric.buildActivity(SubscriptionActivity::class.java, intent).setup()
        val screen = controller.get()
        assertEquals(app.getString(R.string.subscription_text_from_reader), screen.findViewById<TextView>(R.id.subscriptionTextBody).text)
        // The no-products toast is the signal that the billing client has answered. The button
        // checks only make sense after it.
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_no_products) }
        // With no product loaded, the free-trial button stays disabled and only the skip path is
        // open.
        assertFalse(screen.findViewById<Button>(R.id.tryFreeButton).isEnabled)

        screen.findViewById<Button>(R.id.skipSubscriptionBtn).performClick()
        // Skipping records a start of the demo main screen on this screen's shadow and finishes
        // the screen.
        assertEquals(MainDemoActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        assertFalse(SessionManager.shared.subscripted)
        // The free-trial lookup ends with the store connection; its end must not break the main thread.
        controller.pause().stop().destroy()
        // 60 rounds of idling with 25 ms real sleeps give background callbacks about 1.5 s to post
        // to the main looper. Anything they throw there then fails this test.
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    }

    @Test
    fun aPaidPurchaseIsRegisteredAndTheCheckTurnsSubscribed() {
        val main = SignedIn.main("ana@example.com", "lectura123")
        // The helper only records the start on the main screen's shadow, so the intent taken from
        // there carries the same extras the app would pass.
        NavigationUtils.showSubscription(main, false, R.string.subscription_text_from_profile)
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // Test code only: a purchase the store would have answered as paid.
        val id = UUID.randomUUID()
        // The purchase JSON has purchaseState 0 and acknowledged true. The random id makes the
        // order id and token distinct on every run.
        val purchase = Purchase("""{"orderId":"GPA.$id","productId":"leamos_1_ar","purchaseState":0,"purchaseToken":"token-$id","acknowledged":true}""", "test")
        // The screen is passed as the context, and it is expected to finish by itself once
        // registration succeeds.
        SubscriptionsManager.registerSubscription(screen, purchase.orderId, purchase.purchaseToken)
        subscribed = true
        // Both conditions are awaited together, and the result code is read only after the screen
        // is finishing.
        idleUntil { screen.isFinishing && SessionManager.shared.subscripted }
        assertEquals(SubscriptionActivity.SUBSCRIPTION_SUCCESS, shadowOf(screen).resultCode)
    }
}
