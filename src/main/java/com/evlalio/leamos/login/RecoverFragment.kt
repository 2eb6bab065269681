/*
 * Collects an email address for password recovery and asks the host to send the recovery email.
 * The host becomes the delegate in onAttach only if it implements RecoverDelegate. The submit
 * button starts disabled, and a text watcher enables it only while the trimmed input matches the
 * platform email pattern. A tap sends the request through RecoverActivity.recoverPassword and then
 * tells the delegate which address was used.
 */
package com.evlalio.leamos.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evlalio.leamos.R
import com.evlalio.leamos.utils.EventsManager

class RecoverFragment : Fragment() {
    /**
     * Null when the host does not implement RecoverDelegate; taps then send nothing.
     */
    var delegate: RecoverDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is RecoverDelegate) {
            delegate = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts dimmed and disabled until the watcher sees a valid address.
        requireView().findViewById<Button>(R.id.btnForgotPass).apply {
            alpha = 0.4F
            isEnabled = false
        }
        requireView().findViewById<LinearLayout>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }

        setComponentActions()
    }

    private fun setComponentActions() {
        requireView().findViewById<Button>(R.id.btnForgotPass).setOnClickListener {

            // The length check uses the untrimmed text, while the address that is sent is trimmed.
            if (requireView().findViewById<EditText>(R.id.etEmail).text.toString().length > 5) {
                // Disabled before sending to block repeated taps; only a later text change can
                // enable it again.
                preventMultipleButtonTap(requireView().findViewById(R.id.btnForgotPass))
                // A local copy lets the mutable property be smart-cast after the null check.
                val delegate = delegate
                if (delegate != null) {
                    EventsManager.logVisited("Olvidó password")
                    // The cast relies on the delegate being the host activity from onAttach; a
                    // delegate that is not an AppCompatActivity throws here.
                    RecoverActivity.recoverPassword(delegate as AppCompatActivity, requireView().findViewById<EditText>(R.id.etEmail).text.toString().trim())
                    delegate.emailWasSendTo(requireView().findViewById<EditText>(R.id.etEmail).text.toString().trim())
                }
            }
        }

        requireView().findViewById<EditText>(R.id.etEmail).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // Trimmed so that leading or trailing spaces do not keep a valid address from
                    // enabling the button.
                    if (Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches()) {
                        requireView().findViewById<Button>(R.id.btnForgotPass).apply {
                            alpha = 1f
                            isEnabled = true
                        }
                    } else {
                        requireView().findViewById<Button>(R.id.btnForgotPass).apply {
                            alpha = 0.4f
                            isEnabled = false
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)  { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }

    private fun preventMultipleButtonTap(btn: Button?) {
        btn?.apply { isEnabled = false }
    }
}
