/*
 * Opens the profile from the home screen's settings button after a sign-in and checks what it
 * shows and what its buttons do. That covers the name, the photo and the kids avatar, password
 * recovery, subscription data and its cancel link, the terms and help pages, and closing the
 * session. A guest's profile is checked both after a system restart and after sign-out.
 * SessionManager and SignedIn outlive each test, so the @After method cancels any subscription a
 * test made and closes the session.
 */
package com.evlalio.leamos.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evlalio.leamos.R
import com.evlalio.leamos.home.HomeKidsFragment
import com.evlalio.leamos.library.newReader
import com.evlalio.leamos.login.TyCActivity
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.Subscription
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.fragments.KidGalleryFragment
import com.evlalio.leamos.profile.fragments.SubscriptionDataFragment
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.screens.awaitCognitoIdle
import com.evlalio.leamos.screens.awaitUntil
import com.evlalio.leamos.screens.serverGet
import com.evlalio.leamos.screens.signInOnScreen
import com.evlalio.leamos.screens.signInToMain
import com.evlalio.leamos.screens.top
import com.evlalio.leamos.subscription.SignedIn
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The profile, opened from the home screen's settings button after sign in. */
@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    private var subscribed = false

    /** Ends the test's subscription and session (with its Cognito client), so that neither holds for the next test. */
    @After
    fun signOut() {
        // The cancel runs while the session is still open; the session is closed only after that.
        if (subscribed) SignedIn.cancelSubscription()
        // Pending Cognito work is awaited so that closeSession does not run underneath it.
        awaitCognitoIdle()
        SessionManager.shared.closeSession()
    }

    /**
     * Waits for a resumed fragment holding the settings button and clicks it. It then waits for a
     * resumed ProfileFragment that was not in the manager before the click, so a profile opened
     * earlier is never taken for the new one. Returns the new profile's root view.
     */
    private fun openProfile(main: androidx.appcompat.app.AppCompatActivity): View {
        val home = { main.supportFragmentManager.fragments.firstOrNull { it.isResumed && it.view?.findViewById<View>(R.id.configProfileButton) != null } }
        awaitUntil("home") { home() != null }
        // the new profile, wherever the screen's later fragments put it
        val before = main.supportFragmentManager.fragments.toSet()
        home()!!.requireView().findViewById<View>(R.id.configProfileButton).performClick()
        val profile = { main.supportFragmentManager.fragments.firstOrNull { it is ProfileFragment && it.isResumed && it !in before } }
        awaitUntil("the profile") { profile() != null }
        return profile()!!.requireView()
    }

    /** A browser that answers the intent, as a device has. */
    private fun resolvable(main: MainActivity, intent: Intent) = shadowOf(main.packageManager).addResolveInfoForIntent(intent,
        android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })

    /**
     * Reads a TextView's text as a String so it can be compared with assertEquals.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheSignedInUser() {
        val profile = openProfile(signInToMain())
        assertEquals("Ana Ferreyra", text(profile, R.id.usernameLbl))
        assertEquals("Ana Ferreyra", text(profile, R.id.profileConfigUsernameLbl))
        assertEquals("ana@example.com", text(profile, R.id.profileConfigEmailLbl))
        // A user without a subscription sees the inactive status and is offered the subscription
        // area.
        assertEquals(profile.context.getString(R.string.tv_inactive), text(profile, R.id.subscriptionStatusLbl))
        assertTrue(profile.findViewById<View>(R.id.profileSubscriptionArea).isShown)
    }

    @Test
    fun theGuestsProfileRestoredByTheSystemOffersTheLoginAgain() {
        com.evlalio.leamos.server.ReplacementServer.ensureStarted()
        val controller = Robolectric.buildActivity(MainDemoActivity::class.java).setup()
        openProfile(controller.get())
        // recreate destroys and rebuilds the activity from its saved state, as the system does.
        // The guest's restored profile must still offer the login.
        controller.recreate()
        // Any resumed profile counts here, because every fragment is a new object after recreate.
        val profile = { controller.get().supportFragmentManager.fragments.firstOrNull { it is ProfileFragment && it.isResumed } }
        awaitUntil("the restored profile") { profile() != null }
        assertTrue(profile()!!.requireView().findViewById<View>(R.id.profileLoginArea).isShown)
    }

    @Test
    fun thePhotoPickedFromTheGalleryIsKeptForTheEmail() {
        val main = signInToMain()
        // The image button asks for a permission with request code 2. Granting it and calling
        // onRequestPermissionsResult by hand plays the system dialog's part.
        openProfile(main).findViewById<View>(R.id.changeProfileImageBtn).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(2, asked.requestCode)
        shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(2, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(6411, pick.requestCode)
        val photo = android.net.Uri.parse("content://media/external/images/media/7")
        // receiveResult delivers the picked URI back to the activity as the gallery would.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(photo))
        // The photo is kept in the "session" preferences under "photo_" followed by the user's
        // email, so each account keeps its own.
        assertEquals(photo.toString(), main.getSharedPreferences("session", 0).getString("photo_ana@example.com", ""))
    }

    @Test
    fun aNewNameShowsOnTheLabelsAndIsKept() {
        val profile = openProfile(signInToMain())
        profile.findViewById<View>(R.id.profileConfigUsernameBtn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.currentNameEdit)
        // The dialog opens with the current first name filled in.
        assertEquals("Ana", name.text.toString())
        name.setText("Anita")
        dialog.findViewById<EditText>(R.id.currentSurnameEdit).setText("Paz")
        dialog.findViewById<View>(R.id.confirmChangeBtn).performClick()
        assertEquals("Anita Paz", text(profile, R.id.usernameLbl))
        assertEquals("Anita Paz", text(profile, R.id.profileConfigUsernameLbl))
        // The new name must reach SessionManager and User as well as the two labels.
        assertEquals("Anita", SessionManager.shared.userFirstName)
        assertEquals("Anita Paz", User.fullname)
    }

    @Test
    fun changePasswordSendsTheRecoverMailOfTheAccount() {
        val profile = openProfile(signInToMain())
        profile.findViewById<View>(R.id.changePasswordBtn).performClick()
        // The recover mail goes through the server, so the toast arrives asynchronously.
        awaitUntil("the toast") { ShadowToast.getLatestToast() != null }
        assertEquals(profile.context.getString(R.string.tv_password_recover_ok), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSubscribedUserSeesItsDataAndCancelOpensTheStore() {
        val main = signInToMain()
        // A random UUID makes the order id and the token unique, so the server sees a new purchase
        // on every run.
        val id = UUID.randomUUID()
        SubscriptionsManager.registerSubscription(main, "GPA.$id", "token-$id")
        subscribed = true
        awaitUntil("subscribed") { SessionManager.shared.subscripted }
        // Subscription.current is cleared before the profile opens, so the profile has no value
        // from before the purchase to show.
        Subscription.current = null
        val profile = openProfile(main)
        assertEquals(main.getString(R.string.tv_active), text(profile, R.id.subscriptionStatusLbl))
        // A subscriber is not offered the subscription area.
        assertFalse(profile.findViewById<View>(R.id.profileSubscriptionArea).isShown)

        profile.findViewById<View>(R.id.subscriptionInfoBtn).performClick()
        // Waits until the data fragment is on top and its plan label is filled, which happens only
        // after the server answers.
        awaitUntil("the data") { (main.top() as? SubscriptionDataFragment)?.view?.let { text(it, R.id.subsMethodIcon) } == "Leamos mensual" }
        val data = main.top().requireView()
        assertEquals(main.getString(R.string.tv_active), text(data, R.id.stateLbl))
        // The store link carries the sku and the package as query parameters. Registering a
        // resolver for exactly this intent lets the start succeed, and comparing data checks the
        // whole URI.
        val store = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/account/subscriptions")
            .buildUpon().appendQueryParameter("sku", "leamos_1_ar").appendQueryParameter("package", main.packageName).build())
        resolvable(main, store)
        data.findViewById<View>(R.id.cancelSubsBtn).performClick()
        awaitUntil("the store") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(store.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun inKidsModeTheChosenAvatarIsKept() {
        val main = signInToMain()
        try {
            openProfile(main).findViewById<View>(R.id.profileKidsBtn).performClick()
            awaitUntil("kids mode") { main.top() is HomeKidsFragment && main.top().isResumed }
            // A second openProfile works because the helper ignores every fragment that existed
            // before its click.
            openProfile(main).findViewById<View>(R.id.changeProfileImageBtn).performClick()
            awaitUntil("the gallery") { main.top() is KidGalleryFragment && main.top().isResumed }
            val grid = main.top().requireView().findViewById<RecyclerView>(R.id.rvKidsGallery)
            awaitUntil("the avatars") { grid.findViewHolderForAdapterPosition(2) != null }
            // Adapter position 2 is the third avatar, which is saved as kids_image_3.
            grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            main.top().requireView().findViewById<View>(R.id.kidsGallerySaveBtn).performClick()
            assertEquals(R.drawable.kids_image_3, SessionManager.shared.userKidPhoto)
            awaitUntil("the profile") { main.top() is ProfileFragment }
        } finally {
            // The finally block sends set=0 to the server's kids setting even when an assertion
            // fails, so no later test inherits it.
            serverGet("v1/kids?set=0")
        }
    }

    @Test
    fun termsAndHelpOpenTheirPages() {
        val main = signInToMain()
        val profile = openProfile(main)
        profile.findViewById<View>(R.id.tycBtn).performClick()
        assertEquals(TyCActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val help = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.books-app.example/ar/help"))
        resolvable(main, help)
        profile.findViewById<View>(R.id.freqAskQuestionBtn).performClick()
        // Help opens as a view intent on the help page, matched by its URI.
        assertEquals(help.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun closeSessionClearsTheTokensAndLeavesToTheGuestHome() {
        // a reader of her own, with a loan and a highlight (held in memory as the reader adds it)
        newReader("cierra@example.com", loans = listOf("9789870000011"))
        val main = Robolectric.buildActivity(MainActivity::class.java, signInOnScreen("cierra@example.com", "clave789")).setup().get()
        val profile = openProfile(main)
        // The library loads after sign-in; waiting for it makes the later emptiness check
        // meaningful.
        awaitUntil("the user's books") { User.getBooks().isNotEmpty() }
        Highlight.add(Highlight().apply { type = "h"; text = "detuvo"; idBook = "9789870000011" })
        // Pending Cognito sync settles before the sign-out.
        awaitCognitoIdle()
        profile.findViewById<View>(R.id.closeSessionBtn).performClick()
        val guest = shadowOf(main).nextStartedActivity
        assertEquals(MainDemoActivity::class.java.name, guest.component!!.className)
        // After closing, the user is logged out, the access token is empty and the in-memory books
        // and highlights are gone.
        assertFalse(User.isLoggedIn())
        assertEquals("", SessionManager.shared.accessToken)
        assertTrue(User.getBooks().isEmpty())
        // the next user on the device sees none of her highlights
        assertTrue(Highlight.getHighlights().isEmpty())

        // the guest's profile offers the login
        val demo = Robolectric.buildActivity(MainDemoActivity::class.java, guest).setup().get()
        val guestProfile = openProfile(demo)
        // The guest's name label shows the incognito text and its login button starts
        // LoginActivity.
        assertEquals(demo.getString(R.string.login_incognito), text(guestProfile, R.id.usernameLbl))
        guestProfile.findViewById<View>(R.id.loginBtn).performClick()
        assertEquals(com.evlalio.leamos.login.LoginActivity::class.java.name, shadowOf(demo).nextStartedActivity.component!!.className)
    }
}
