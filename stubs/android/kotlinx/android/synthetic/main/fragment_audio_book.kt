/* Stand-in for the removed Kotlin synthetic-views plugin (kotlinx.android.synthetic): the views of layout
 * fragment_audio_book that its fragment reads, each a findViewById of its id with the type the code uses. */
package kotlinx.android.synthetic.main.fragment_audio_book

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evlalio.leamos.R

val Fragment.authorLbl: TextView get() = requireView().findViewById(R.id.authorLbl)
val Fragment.backwardBtn: View get() = requireView().findViewById(R.id.backwardBtn)
val Fragment.bookCoverImg: ImageView get() = requireView().findViewById(R.id.bookCoverImg)
val Fragment.bookTitleLbl: TextView get() = requireView().findViewById(R.id.bookTitleLbl)
val Fragment.chapPartLbl: TextView get() = requireView().findViewById(R.id.chapPartLbl)
val Fragment.currentTimeLbl: TextView get() = requireView().findViewById(R.id.currentTimeLbl)
val Fragment.forwardBtn: View get() = requireView().findViewById(R.id.forwardBtn)
val Fragment.nextChapBtn: View get() = requireView().findViewById(R.id.nextChapBtn)
val Fragment.playBtn: ImageView get() = requireView().findViewById(R.id.playBtn)
val Fragment.prevChapBtn: View get() = requireView().findViewById(R.id.prevChapBtn)
val Fragment.seekBar: SeekBar get() = requireView().findViewById(R.id.seekBar)
val Fragment.shareBtn: View get() = requireView().findViewById(R.id.shareBtn)
val Fragment.totalTimeLbl: TextView get() = requireView().findViewById(R.id.totalTimeLbl)
