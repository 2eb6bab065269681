/*
 * Hosts the introduction flow. It sets the introduction layout, colours the status bar on API 23
 * and above, and places an IntroductionPagerFragment into content_frame, where the onboarding
 * pages are shown.
 */
package com.evlalio.leamos.login

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.replaceFragment

public class IntroductionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)

        // StatusBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(window != null) {
                window?.statusBarColor = ContextCompat.getColor(this, R.color.background);
                // This assignment replaces every other visibility flag with the light-status-bar
                // flag, which needs API 23; hence the version check above.
                window?.getDecorView()?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }

        // Any exception from replaceFragment is caught and ignored, so the activity stays open
        // with whatever the frame holds.
        try {
            replaceFragment(IntroductionPagerFragment(), R.id.content_frame)
        } catch (e: Exception) {
        }
    }
}
