/*
 * Shows one introduction page whose layout resource id travels in the "resource" argument.
 * newInstance packs the id into the arguments bundle, and onCreateView inflates that layout.
 */
package com.evlalio.leamos.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class IntroductionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //Setting view
        val someInt = this.arguments?.getInt("resource", 0)
        // someInt is null only when no arguments bundle is set; a bundle without "resource" gives
        // the default 0 instead.
        if (someInt != null) {
            // Inflated with a null parent, so no container is used to resolve the root element's
            // layout params.
            val view = inflater.inflate(someInt, null)
            return view
        }

        return null
    }

    companion object {

        @JvmStatic
        fun newInstance(someInt: Int): IntroductionFragment {
            val fragment = IntroductionFragment()
            val args = Bundle()
            args.putInt("resource", someInt)
            fragment.arguments = args
            return fragment
        }
    }

}
