/*
 * Runs a three-page onboarding pager: a ViewPager fed by IntroductionPagerAdapter, three indicator
 * views, a next button, and optional login and subscribe buttons. onPageSelected repaints the
 * indicators and calls firstPage or lastPage. Those two methods swap the next button's label and
 * click handler and show or hide the secondary buttons. Until the last page, the next button
 * advances one page. On the last page it opens a mode-selection dialog, stores kids mode in
 * SessionManager, starts MainDemoActivity and finishes the host activity.
 */
package com.evlalio.leamos.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evlalio.leamos.R
import com.evlalio.leamos.adapters.IntroductionPagerAdapter
import com.evlalio.leamos.screens.MainDemoActivity
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.views.CustomAlertDialog

class IntroductionPagerFragment : Fragment() {

    /**
     * Indicator views for pages 0, 1 and 2; only onPageSelected changes their backgrounds.
     */
    private var led1: View? = null
    private var led2: View? = null
    private var led3: View? = null
    /**
     * The label and click listener of this button are replaced by firstPage and lastPage, not set
     * once.
     */
    private var btnNextPage: Button? = null
    private var btnLogin: Button? = null
    private var btnSubscribe: Button? = null

    private var mViewPager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //Setting view
        val view = inflater.inflate(R.layout.fragment_introduction_pager, container, false)

        //Getting widget references
        this.btnNextPage = view.findViewById(R.id.btnNextPage) as Button
        this.led1 = view.findViewById(R.id.led1)
        this.led2 = view.findViewById(R.id.led2)
        this.led3 = view.findViewById(R.id.led3)

        val llSecondaryBtns = view.findViewById<View>(R.id.llSecondaryBtns)
        // The login and subscribe buttons are looked up only when the layout has llSecondaryBtns.
        // Otherwise they stay null, and every later safe call on them does nothing.
        if (llSecondaryBtns != null) {
            this.btnLogin = view.findViewById(R.id.right_icon) as Button
            this.btnLogin?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    showLogin()
                }
            })

            this.btnSubscribe = view.findViewById(R.id.btnSubscribe) as Button
            this.btnSubscribe?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View) {
                    activity?.startActivity(Intent(activity, RegisterActivity::class.java))
                }
            })
        }

        // Runs before mViewPager is assigned. This is fine because the installed handler reads
        // mViewPager only when clicked.
        firstPage()

        //Configuring view pager
        mViewPager = view.findViewById(R.id.pagerIntroduction) as ViewPager
        mViewPager?.adapter = IntroductionPagerAdapter(childFragmentManager)

        //Setting page change listener to control led visual mark and buttons
        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each case repaints only neighbouring indicators, so this relies on moving one page
            // at a time. Page 1 clears both neighbours; pages 0 and 2 clear led2 only.
            override fun onPageSelected(position: Int) {
                when(position){
                    // No firstPage call here: page 0 is reached from page 1, which already
                    // restored the first-page state.
                    0 -> {
                        led2?.setBackgroundResource(R.drawable.led_blue_inactive)
                        led1?.setBackgroundResource(R.drawable.led_blue_active)
                    }
                    1 -> {
                        led3?.setBackgroundResource(R.drawable.led_blue_inactive)
                        led2?.setBackgroundResource(R.drawable.led_blue_active)
                        led1?.setBackgroundResource(R.drawable.led_blue_inactive)

                        // Undoes lastPage when swiping back from page 2: it hides the secondary
                        // buttons and makes next advance again.
                        firstPage()
                    }
                    2 -> {
                        led2?.setBackgroundResource(R.drawable.led_blue_inactive)
                        led3?.setBackgroundResource(R.drawable.led_blue_active)

                        lastPage()
                    }
                }
            }
        })

        return view
    }

    private fun onNextButtonClicked() {
        if(mViewPager != null) {
            // Example: on page 0 this selects page 1, and the pager then calls onPageSelected(1).
            val currentPage = (mViewPager!!.currentItem + 1)
            mViewPager?.setCurrentItem(currentPage)
        }
    }

    private fun lastPage() {
        this.btnSubscribe?.visibility = View.VISIBLE
        this.btnLogin?.visibility = View.VISIBLE
        this.btnNextPage?.text = getString(R.string.onboard_step_3_find)
        this.btnNextPage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showHomeDemo()
            }

        })
    }

    private fun firstPage() {
        this.btnLogin?.visibility = View.INVISIBLE
        this.btnSubscribe?.visibility = View.INVISIBLE
        this.btnNextPage?.text = getString(R.string.onboard_next_page)

        this.btnNextPage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onNextButtonClicked()
            }
        })
    }

    private fun showLogin(){
        val intent = Intent(activity, LoginActivity::class.java)
        activity?.startActivity(intent)
    }

    private fun showHomeDemo(){
        // The callback receives the chosen mode after the user picks one in the dialog.
        CustomAlertDialog.showSelectionModeDialog(context) { mode  ->
            val intent = Intent(activity, MainDemoActivity::class.java)
            // Kids mode is recorded before startActivity. finish then removes this onboarding
            // activity from the back stack.
            SessionManager.shared.isKidsMode = mode == CustomAlertDialog.Mode.Kids
            activity?.startActivity(intent)
            activity?.finish()
        }
    }
}
