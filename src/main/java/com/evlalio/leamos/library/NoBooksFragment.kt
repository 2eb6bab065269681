/*
 * Fills the empty-library screen, with its look and its call to action both chosen in onStart.
 * Kids mode first picks the button drawable, the illustration and the background colour. Login
 * state then picks the description text and what the button does: logged-in users get a reconnect
 * action sent to the hosting activity, and logged-out users are sent to registration. Because the
 * work is in onStart, both choices are made again each time the fragment starts.
 */
package com.evlalio.leamos.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evlalio.leamos.R
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.OfflineFragment
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager

class NoBooksFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_no_books, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The button, image and background are all set in both branches, so switching modes
        // between starts fully restyles the screen.
        if (!SessionManager.shared.isKidsMode){
            requireView().findViewById<Button>(R.id.btnRegister).setBackgroundResource(R.drawable.rounded_default_leamos)
            requireView().findViewById<ImageView>(R.id.noBooksImage).setImageResource(R.drawable.no_books_adult)
            view?.setBackgroundResource(R.color.background)
        }else{
            requireView().findViewById<Button>(R.id.btnRegister).setBackgroundResource(R.drawable.rounded_default_leamos_kids)
            requireView().findViewById<ImageView>(R.id.noBooksImage).setImageResource(R.drawable.no_books_kids)
            view?.setBackgroundResource(R.color.kids_background)
        }

        if (User.isLoggedIn()) {
            // The button label is only replaced when logged in; logged-out users keep whatever
            // text the layout defines.
            requireView().findViewById<Button>(R.id.btnRegister).apply {
                text = requireContext().getText(R.string.welcome_screen_shortBtn)
            }

            // The safe cast yields null when the activity does not implement
            // OfflineFragment.OnOfflineListener, and the click then does nothing.
            requireView().findViewById<Button>(R.id.btnRegister).setOnClickListener {
                (activity as? OfflineFragment.OnOfflineListener)?.onTryReconnectionClicked()
            }

            requireView().findViewById<TextView>(R.id.noBooksDescription).apply {
                text = if (SessionManager.shared.isKidsMode)
                    resources.getText(R.string.lib_save_your_books_kids)
                else
                    resources.getText(R.string.lib_save_your_books)
            }
        }else {
            // Logged-out users get registration wording, again split into kids and adult variants.
            requireView().findViewById<TextView>(R.id.noBooksDescription).apply {
                text = if (SessionManager.shared.isKidsMode)
                    resources.getText(R.string.lib_register_kids)
                else
                    resources.getText(R.string.lib_register)
            }

            // The button opens registration through NavigationUtils, using the fragment's context
            // as the host activity.
            requireView().findViewById<Button>(R.id.btnRegister).setOnClickListener {
                NavigationUtils.showRegister(context as FragmentActivity)
            }
        }

    }
}
