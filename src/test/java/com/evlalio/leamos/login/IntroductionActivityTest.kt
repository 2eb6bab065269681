/*
 * Checks the app's entry path. The launcher intent must open the intro pager, and the next
 * button's label must change on the last page. From that page, the main button, the login icon and
 * the subscribe button must each lead to the right place. The test moves the pager by setting its
 * item directly. It then reads the dialog and the started intents from Robolectric's shadows
 * instead of running the target screens.
 */
package com.evlalio.leamos.login

import android.app.Activity
import android.os.Looper
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.evlalio.leamos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start: the launcher's intro pages and the three ways out of the last one. */
@RunWith(RobolectricTestRunner::class)
class IntroductionActivityTest {

    @Test
    fun startsAtTheFirstPageAndTheLastPageLeadsToModeDialogLoginAndRegister() {
        // Resolving the launch intent through the package manager proves the manifest makes
        // IntroductionActivity the launcher, not only that the class can be built.
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(IntroductionActivity::class.java.name, launch.component!!.className)
        val activity: Activity = Robolectric.buildActivity(IntroductionActivity::class.java, launch).setup().get()
        // Idling runs the work posted during setup, so the pager and the button label are settled
        // before the first checks.
        shadowOf(Looper.getMainLooper()).idle()

        val pager = activity.findViewById<ViewPager>(R.id.pagerIntroduction)
        val next = activity.findViewById<Button>(R.id.btnNextPage)
        assertEquals(0, pager.currentItem)
        assertEquals(activity.getString(R.string.onboard_next_page), next.text)

        // The pager moves one page at a time to index 2, the page the label check treats as the
        // last.
        pager.currentItem = 1
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.onboard_step_3_find), next.text)

        next.performClick()
        // getLatestDialog gives the newest dialog shown; the incognito kids button marks it as the
        // mode-choice dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById(R.id.incognitoKidsBtn))
        // The dialog is dismissed so the next clicks reach the activity's own buttons.
        dialog.dismiss()

        activity.findViewById<Button>(R.id.right_icon).performClick()
        // nextStartedActivity pops the queued intent, so the following check reads only the
        // register intent.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.btnSubscribe).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
