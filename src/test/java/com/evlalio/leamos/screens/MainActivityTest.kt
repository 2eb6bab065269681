/*
 * Tests MainActivity after sign-in. It covers which fragment each bottom tab shows, back
 * navigation, the offline screen and its retry, the one-time purchase message, the welcome alarm
 * and its notification, and the reporting of a stored reader error. The helpers read the visible
 * fragments by class simple name, switch tabs through the BottomNavigationView, and set
 * Robolectric's active network to a connected or disconnected WiFi network. Before each test,
 * signedIn starts the local server and signs in, so every activity built here opens as the
 * signed-in main shell.
 */
package com.evlalio.leamos.screens

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.SystemClock
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.Button
import com.evlalio.leamos.R
import com.evlalio.leamos.alarms.MyReceiver
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.EventsManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The main shell after sign in: its tabs, back, the offline screen, the welcome alarm and the purchase message. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only visible fragments are listed, so hidden tabs still held by the manager do not count.
     */
    private fun shown(activity: MainActivity) = activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }

    private fun select(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = id
        // An always-true condition is passed to idleUntil here only to let the tab switch settle
        // before any assertion.
        idleUntil { true }
    }

    private fun connected(on: Boolean) {
        val state = if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        // The network info has a null detailed state, WiFi type, subtype 0 and availability true;
        // only the connected state varies.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    @Before
    fun signedIn() {
        ReplacementServer.ensureStarted()
        signIn()
    }

    @Test
    fun aStoredReaderErrorIsReportedToTheServerWhenTheMainScreenOpens() {
        // The error is stored before any activity exists, and opening MainActivity is what reports
        // it.
        EventsManager.storeGVReaderError(app, "activación fallida", "/libros/roto.epub")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUntil("the error report on the server") { serverGet("v1/errors").contains("activación fallida") }
        // After the report, the stored file path must be empty, so the same error is not sent
        // again.
        awaitUntil("the reported error cleared") { EventsManager.getGVReaderFilePath(app).isEmpty() }
    }

    @Test
    fun backFromSearchReturnsHomeAndBackOnHomeCloses() {
        // With success_subscription_msg true and skip_subscription false, the next start is
        // expected to show the full-screen purchase message.
        app.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
            .putBoolean("success_subscription_msg", true).putBoolean("skip_subscription", false).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { shown(activity) == listOf("HomeFragment") })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fullScreenMessage).visibility)
        // Opening the main screen also schedules an alarm whose pending intent targets MyReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals(MyReceiver::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)

        select(activity, R.id.nav_library)
        assertEquals(listOf("LibraryPagerFragment"), shown(activity))
        select(activity, R.id.nav_search)
        assertEquals(listOf("SearchFragment"), shown(activity))
        // Back from a tab other than Home returns to Home and reselects its navigation item,
        // rather than closing the activity.
        activity.onBackPressed()
        idleUntil { true }
        assertEquals(listOf("HomeFragment"), shown(activity))
        assertEquals(R.id.nav_home, activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // the message is shown once
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A second start reads the same preferences, so the first start must have cleared the
        // message flag.
        assertEquals(View.GONE, again.findViewById<View>(R.id.fullScreenMessage).visibility)
    }

    @Test
    fun offlineShowsOfflineFragmentOnHomeAndSearchButNotLibrary() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { shown(activity) == listOf("HomeFragment") })
        // Connectivity is cut only after Home has loaded, so the offline screen that follows comes
        // from the check made on tab selection.
        connected(false)
        select(activity, R.id.nav_search)
        assertEquals(listOf("OfflineFragment"), shown(activity))
        select(activity, R.id.nav_library)
        // The library tab shows its pager even while disconnected.
        assertEquals(listOf("LibraryPagerFragment"), shown(activity))
        select(activity, R.id.nav_home)
        assertEquals(listOf("OfflineFragment"), shown(activity))

        val retry = activity.findViewById<Button>(R.id.btnRetry)
        // Retry while still disconnected keeps the offline screen; only after reconnecting does
        // retry bring Home back.
        retry.performClick()
        idleUntil { true }
        assertEquals(listOf("OfflineFragment"), shown(activity))
        connected(true)
        retry.performClick()
        idleUntil { true }
        assertEquals(listOf("HomeFragment"), shown(activity))
    }

    @Test
    fun theWelcomeAlarmIsSetOnceAndItsNotificationsDisableActionStopsTheNext() {
        // The clock is read before any activity starts, so the trigger time is measured from this
        // point.
        val at = SystemClock.elapsedRealtime()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The second start must not add a second alarm.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        // The alarm should trigger 24 × 60 × 60 × 1000 = 86,400,000 ms after the start, give or
        // take one second.
        assertEquals(24 * 60 * 60 * 1000.0, (alarms[0].triggerAtTime - at).toDouble(), 1000.0)

        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // Sending the alarm's pending intent by hand fires MyReceiver, which is expected to post
        // one notification with a read action and a disable action.
        alarms[0].operation!!.send()
        idleUntil { notifications.allNotifications.isNotEmpty() }
        val actions = notifications.allNotifications.single().actions
        assertEquals(listOf(app.getString(R.string.welcome_notification_read), app.getString(R.string.welcome_notification_disable)), actions.map { it.title.toString() })
        assertEquals(MyReceiver.MyActions.read.toString(), shadowOf(actions[0].actionIntent).savedIntent.action)

        // Clearing the notifications first lets the final check see only what the second firing
        // posts.
        manager.cancelAll()
        // The disable action's intent is delivered to a new MainActivity, which should set
        // disableNotis to "1".
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(actions[1].actionIntent).savedIntent).setup()
        awaitUntil("the disable action") { com.evlalio.leamos.utils.SessionManager.shared.disableNotis == "1" }
        // Once notifications are disabled, firing the same alarm again must post nothing.
        alarms[0].operation!!.send()
        idleUntil { true }
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
