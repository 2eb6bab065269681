/* Stand-in for the removed Kotlin synthetic-views plugin (kotlinx.android.synthetic): the views of layout
 * fragment_search_result that its fragment reads, each a findViewById of its id with the type the code uses. */
package kotlinx.android.synthetic.main.fragment_search_result

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.google.android.material.tabs.TabLayout

val Fragment.backButton: View get() = requireView().findViewById(R.id.backButton)
val Fragment.searchContentView: LinearLayout get() = requireView().findViewById(R.id.searchContentView)
val Fragment.searchRecyclerView: RecyclerView get() = requireView().findViewById(R.id.searchRecyclerView)
val Fragment.searchedText: TextView get() = requireView().findViewById(R.id.searchedText)
val Fragment.tabSearchMenu: TabLayout get() = requireView().findViewById(R.id.tabSearchMenu)
