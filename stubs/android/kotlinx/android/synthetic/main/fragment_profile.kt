/* Stand-in for the removed Kotlin synthetic-views plugin (kotlinx.android.synthetic): the views of layout
 * fragment_profile that its fragment reads, each a findViewById of its id with the type the code uses. */
package kotlinx.android.synthetic.main.fragment_profile

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evlalio.leamos.R

val Fragment.adultImageView: ImageView get() = requireView().findViewById(R.id.adultImageView)
val Fragment.changePasswordBtn: View get() = requireView().findViewById(R.id.changePasswordBtn)
val Fragment.changeProfileImageBtn: View get() = requireView().findViewById(R.id.changeProfileImageBtn)
val Fragment.closeSessionBtn: View get() = requireView().findViewById(R.id.closeSessionBtn)
val Fragment.disableKidModeBtn: View get() = requireView().findViewById(R.id.disableKidModeBtn)
val Fragment.forgetPassword: View get() = requireView().findViewById(R.id.forgetPassword)
val Fragment.freqAskQuestionBtn: View get() = requireView().findViewById(R.id.freqAskQuestionBtn)
val Fragment.ivShowPassword: ImageView get() = requireView().findViewById(R.id.ivShowPassword)
val Fragment.kidImageView: ImageView get() = requireView().findViewById(R.id.kidImageView)
val Fragment.loginBtn: View get() = requireView().findViewById(R.id.loginBtn)
val Fragment.passwordEdit: EditText get() = requireView().findViewById(R.id.passwordEdit)
val Fragment.profileAdultBtn: View get() = requireView().findViewById(R.id.profileAdultBtn)
val Fragment.profileBackBtn: View get() = requireView().findViewById(R.id.profileBackBtn)
val Fragment.profileCloseArea: View get() = requireView().findViewById(R.id.profileCloseArea)
val Fragment.profileConfigArea: View get() = requireView().findViewById(R.id.profileConfigArea)
val Fragment.profileConfigEmailLbl: TextView get() = requireView().findViewById(R.id.profileConfigEmailLbl)
val Fragment.profileConfigUsernameBtn: View get() = requireView().findViewById(R.id.profileConfigUsernameBtn)
val Fragment.profileConfigUsernameLbl: TextView get() = requireView().findViewById(R.id.profileConfigUsernameLbl)
val Fragment.profileKidsBtn: View get() = requireView().findViewById(R.id.profileKidsBtn)
val Fragment.profileLoginArea: View get() = requireView().findViewById(R.id.profileLoginArea)
val Fragment.profileSubscriptionArea: View get() = requireView().findViewById(R.id.profileSubscriptionArea)
val Fragment.profileTurnOffArea: View get() = requireView().findViewById(R.id.profileTurnOffArea)
val Fragment.subscriptionBtn: View get() = requireView().findViewById(R.id.subscriptionBtn)
val Fragment.subscriptionInfoBtn: View get() = requireView().findViewById(R.id.subscriptionInfoBtn)
val Fragment.subscriptionStatusLbl: TextView get() = requireView().findViewById(R.id.subscriptionStatusLbl)
val Fragment.tycBtn: View get() = requireView().findViewById(R.id.tycBtn)
val Fragment.usernameLbl: TextView get() = requireView().findViewById(R.id.usernameLbl)
