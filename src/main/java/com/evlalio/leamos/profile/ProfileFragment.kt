/*
 * Shows the profile screen and picks which areas are visible from the delegate's login, kids-mode
 * and subscription state. onViewCreated wires the listeners once, and onResume calls resetUI each
 * time the screen comes back, so areas, labels and images follow the current state. Mode changes
 * go through delegate callbacks; on success they move the selection between the kids and adult
 * buttons, report a "Cambia modo" event, post a books sync to the main looper after 500 ms and pop
 * the back stack through profileBackBtn. Names, email and photos are read from User and
 * SessionManager.shared rather than passed in.
 */
package com.evlalio.leamos.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.models.User
import com.evlalio.leamos.profile.fragments.KidGalleryFragment
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager
import com.evlalio.leamos.utils.addFragment

import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : Fragment() {
    // Assigned by newInstance; a ProfileFragment that the system restores gets the profile manager
    // of its activity in onCreate.
    private lateinit var delegate: ProfileDelegate


    companion object {
        @JvmStatic
        fun newInstance(profileDelegate: ProfileDelegate) =
            ProfileFragment().apply {
                // The delegate is set directly on the new instance and is not stored in the
                // fragment arguments, so it does not survive the system recreating the fragment.
                delegate = profileDelegate
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isInitialized check keeps a delegate that newInstance already set; only an instance
        // created without one gets a new ProfileManager.
        if (!this::delegate.isInitialized) delegate = ProfileManager(requireActivity())
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners read the delegate state when tapped rather than when set, so they are
        // wired once per view and resetUI does not need to redo them.
        setupActions()
    }

    override fun onResume() {
        super.onResume()

        // Running resetUI on every resume makes a login, subscription or mode change done on
        // another screen show when the user returns here.
        resetUI()
    }

    // Every area is first reset to its default visibility, and the branches below then show only
    // what applies. Logged in and in kids mode shows the turn-off area and hides subscription.
    // Logged in as adult shows config and close, and hides subscription only when subscribed. Not
    // logged in shows login and keeps subscription visible, with no change-photo button.
    fun resetUI() {
        changeProfileImageBtn.visibility = View.VISIBLE

        profileSubscriptionArea.visibility = View.VISIBLE
        profileTurnOffArea.visibility = View.GONE
        profileConfigArea.visibility = View.GONE
        profileCloseArea.visibility = View.GONE
        profileLoginArea.visibility = View.GONE

        if (delegate.isLogged()) {
            setupProfileUI()

            if (delegate.inKidsMode()) {
                setupTurnOffUI()

                profileTurnOffArea.visibility = View.VISIBLE

                profileSubscriptionArea.visibility = View.GONE

            } else {
                setupConfigUI()

                profileConfigArea.visibility = View.VISIBLE
                profileCloseArea.visibility = View.VISIBLE

                if (delegate.isSubscribed())
                    profileSubscriptionArea.visibility = View.GONE
            }
        } else {
            setupDemoModeUI()
            changeProfileImageBtn.visibility = View.GONE

            profileLoginArea.visibility = View.VISIBLE
        }
    }

    // The photo is cropped to a circle; if loading fails, the logofinal drawable is shown instead.
    private fun setUserPhoto(uri: Uri, atView: ImageView) {
        val requestOptions = RequestOptions().transform(CircleCrop())

        GlideApp.with(this)
            .load(uri)
            .apply(requestOptions)
            .error(R.drawable.logofinal)
            .into(atView)
    }

    // kidPhoto is passed to Glide as an Int, which loads it as a resource id; icon_kids is shown
    // if that fails.
    private fun setKidImage(kidPhoto: Int) {
        val requestOptions = RequestOptions().transform(CircleCrop())

        GlideApp.with(this)
            .load(kidPhoto)
            .apply(requestOptions)
            .error(R.drawable.icon_kids)
            .into(kidImageView)
    }

    fun showGallery() {
        val i: Intent

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 28 and up without read permission, the permission is requested with request
            // code 2 and the method returns without opening any picker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
                return
            }

            // On KitKat and newer the document picker is used; older versions fall back to
            // ACTION_PICK on the same images URI.
            i = Intent(Intent.ACTION_OPEN_DOCUMENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        } else {
            i = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }
        // The picker is started from the activity with request code 6411, so the chosen image
        // comes back to the activity's result handler and not to this fragment.
        ActivityCompat.startActivityForResult(requireActivity(), i, 6411, null)
    }

    private fun setupProfileActions() {
        profileKidsBtn.setOnClickListener { view ->
            delegate.enableKidsMode {
                view.isSelected = true
                profileAdultBtn.isSelected = false

                val bundle = Bundle()
                bundle.putString("Modo kids", resources.getString(R.string.log_kids_mode_enabled))
                EventsManager.reportEvent("Cambia modo", bundle)

                // The sync is posted 500 ms later on the main looper, so it runs after the
                // back-stack pop that follows it.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                    {
                        EventDispatcher.booksSync()
                    },
                    500
                )

                // callOnClick reuses the back button's listener, which pops this fragment off the
                // back stack.
                profileBackBtn.callOnClick()
            }
        }

        // A logged-in user cannot switch to adult here. The tap puts the selection back on the
        // button of the current mode without changing the mode; leaving kids mode needs the
        // password in the turn-off area.
        profileAdultBtn.setOnClickListener { view ->
            if (!delegate.isLogged()) {
                // Only a user who is not logged in can leave kids mode here without a password.
                delegate.disableKidsMode {
                    view.isSelected = true
                    profileKidsBtn.isSelected = false

                    val bundle = Bundle()
                    bundle.putString("Modo kids", resources.getString(R.string.log_kids_mode_disabled))
                    EventsManager.reportEvent("Cambia modo", bundle)

                    profileBackBtn.callOnClick()
                }
            } else {
                // Both buttons are set from the delegate, so the tapped adult button shows as
                // selected again only if kids mode is off.
                profileKidsBtn.isSelected = delegate.inKidsMode()
                profileAdultBtn.isSelected = !delegate.inKidsMode()
            }
        }

        // Does nothing when not logged in. In kids mode it opens KidGalleryFragment, whose
        // callback runs resetUI to show the chosen kid image; in adult mode it opens the system
        // image picker.
        changeProfileImageBtn.setOnClickListener {
            if (delegate.isLogged()) {
                if (delegate.inKidsMode()) {
                    activity?.addFragment(KidGalleryFragment.newInstance {
                        resetUI()
                    }, R.id.content_frame, true)
                } else {
                    showGallery()
                }
            }
        }
    }

    private fun setupSubscriptionActions() {
        subscriptionBtn.setOnClickListener {
            // The login state here comes from User.isLoggedIn, not delegate.isLogged, so a guest
            // is sent to registration instead of the subscription screen.
            if (User.isLoggedIn()) {
                NavigationUtils.showSubscription(
                    requireActivity(),
                    false,
                    R.string.subscription_text_from_profile
                )
            } else {
                NavigationUtils.showRegister(requireActivity())
            }
        }
    }

    private fun setupLoginAction() {
        loginBtn.setOnClickListener {
            NavigationUtils.showLogin(requireActivity())
        }
    }

    fun hideKeyboard() {
        view?.let {
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun setupTurnOffActions() {
        // The listener returns false even after handling IME_ACTION_DONE, so the action is not
        // consumed and the editor's default handling still runs.
        passwordEdit.setOnEditorActionListener { textView, i, keyEvent ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()

                // The password is checked by the delegate and the result arrives through the
                // callback; on failure nothing in the UI changes.
                delegate.disableKidsMode(textView.text.toString()) { success ->
                    if (success) {
                        profileKidsBtn.isSelected = false
                        profileAdultBtn.isSelected = true

                        val bundle = Bundle()
                        bundle.putString("Modo kids", resources.getString(R.string.log_kids_mode_disabled))
                        EventsManager.reportEvent("Cambia modo", bundle)

                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                            {
                                EventDispatcher.booksSync()
                            },
                            500
                        )

                        profileBackBtn.callOnClick()
                    }
                }
            }

            false
        }

        passwordEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The disable button and the show-password icon are enabled only while the field
                // has text, and are dimmed to 0.4 and 0.5 alpha when disabled.
                disableKidModeBtn.isEnabled = passwordEdit.text.isNotEmpty()

                disableKidModeBtn.alpha = if (disableKidModeBtn.isEnabled) 1F else 0.4F
                ivShowPassword.isEnabled = passwordEdit.text.isNotEmpty()
                ivShowPassword.alpha = if (ivShowPassword.isEnabled) 1F else 0.5F
            }
        })

        disableKidModeBtn.setOnClickListener {
            // Repeats the non-empty check, so a tap on an empty field never reaches the delegate.
            if (passwordEdit.text.isNotEmpty()) {
                hideKeyboard()

                delegate.disableKidsMode(passwordEdit.text.toString()) { success ->
                    if (success) {
                        profileKidsBtn.isSelected = false
                        profileAdultBtn.isSelected = true

                        val bundle = Bundle()
                        bundle.putString("Modo kids", resources.getString(R.string.log_kids_mode_disabled))
                        EventsManager.reportEvent("Cambia modo", bundle)

                        // Here the pop comes before posting the sync; the sync still waits 500 ms
                        // either way.
                        profileBackBtn.callOnClick()

                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                            {
                                EventDispatcher.booksSync()
                            },
                            500
                        )
                    }
                }
            }
        }

        // 129 = hidden text password, 145 = visible text password
        ivShowPassword.setOnClickListener {
            // Any inputType other than 129, including the layout's own if it differs, switches the
            // field to 129 on the first tap.
            if (passwordEdit.inputType == 129) {
                passwordEdit.inputType = 145
                ivShowPassword.setImageResource(R.drawable.showpass_active_1)
            } else {
                passwordEdit.inputType = 129
                ivShowPassword.setImageResource(R.drawable.showpass_1)
            }
        }

        forgetPassword.setOnClickListener {
            NavigationUtils.showForgotPassword(requireActivity())
        }
    }

    private fun setupConfigActions() {
        changePasswordBtn.setOnClickListener {
            delegate.changePassword()
        }

        profileConfigUsernameBtn.setOnClickListener {
            // Only the success flag of the callback is used; on success both the config label and
            // the header label show the new User.fullname.
            delegate.changeName { success, _, _ ->
                if (success) {
                    profileConfigUsernameLbl.text = User.fullname
                    usernameLbl.text = User.fullname
                }
            }
        }

        tycBtn.setOnClickListener { delegate.openTyC() }

        subscriptionInfoBtn.setOnClickListener {
            delegate.subscriptionInfo()
        }
    }

    private fun setupActions() {
        profileBackBtn.setOnClickListener {
            // popBackStackImmediate works on the activity's fragment manager and completes the pop
            // before returning.
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }

        setupProfileActions()
        setupSubscriptionActions()
        setupLoginAction()
        setupTurnOffActions()
        setupConfigActions()

        freqAskQuestionBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.books-app.example/ar/help"))

            // resolveActivity returns null when no app can open the link, and the tap then does
            // nothing instead of throwing.
            if (intent.resolveActivity(requireActivity().packageManager) != null) {
                startActivity(intent)
            }
        }

        closeSessionBtn.setOnClickListener {
            delegate.closeSession()
        }
    }

    private fun setupTurnOffUI() {
        profileKidsBtn.isSelected = true
        // The text watcher only fires on changes, so the enabled state and alpha are set here as
        // well to match text already in the field.
        disableKidModeBtn.isEnabled = passwordEdit.text.isNotEmpty()
        disableKidModeBtn.alpha = if (disableKidModeBtn.isEnabled) 1F else 0.4F
        ivShowPassword.isEnabled = passwordEdit.text.isNotEmpty()
        ivShowPassword.alpha = if (ivShowPassword.isEnabled) 1F else 0.5F
    }

    private fun setupConfigUI() {
        profileAdultBtn.isSelected = true
        // Falls back to the email when no full name is stored.
        profileConfigUsernameLbl.text =
            if (User.fullname.isNotEmpty()) User.fullname else User.email
        profileConfigEmailLbl.text = User.email
        // The status text and its color follow delegate.isSubscribed: active in the success color,
        // inactive in the error color.
        if (delegate.isSubscribed()) {
            subscriptionStatusLbl.text = requireContext().resources.getText(R.string.tv_active)
            subscriptionStatusLbl.setTextColor(requireActivity().resources.getColor(R.color.success_color))
        } else {
            subscriptionStatusLbl.text = requireContext().resources.getText(R.string.tv_inactive)
            subscriptionStatusLbl.setTextColor(requireActivity().resources.getColor(R.color.error_color))
        }
    }

    private fun setupDemoModeUI() {
        // A guest sees the stored kid image and the incognito label, and the selected mode button
        // follows the delegate's kids-mode state.
        setKidImage(SessionManager.shared.userKidPhoto)
        usernameLbl.text = resources.getString(R.string.login_incognito)

        if (delegate.inKidsMode()) {
            profileAdultBtn.isSelected = false
            profileKidsBtn.isSelected = true
        } else {
            profileAdultBtn.isSelected = true
            profileKidsBtn.isSelected = false
        }
    }

    private fun setupProfileUI() {
        setKidImage(SessionManager.shared.userKidPhoto)

        // The adult photo is loaded only when a photo string is stored; otherwise adultImageView
        // keeps what it already shows.
        if (SessionManager.shared.userPhoto.isNotEmpty())
            setUserPhoto(Uri.parse(SessionManager.shared.userPhoto), adultImageView)

        usernameLbl.text = if (User.fullname.isNotEmpty()) User.fullname else User.email
    }
}
