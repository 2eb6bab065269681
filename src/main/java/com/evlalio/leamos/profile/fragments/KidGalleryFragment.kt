/*
 * Lets the user pick one of six bundled kid images from a grid and saves the choice into the
 * shared session. onViewCreated wires the back button, a grid adapter whose tap callback updates
 * currentSelection, a one-shot layout listener that resizes the grid, and the Save button. Save
 * writes the image to SessionManager, then runs the close callback handed in through newInstance,
 * then pops the fragment by reusing the back button's listener. The column count starts at two and
 * is replaced by calculateSize once the list has a measured width.
 */
package com.evlalio.leamos.profile.fragments

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.profile.adapters.KidGalleryAdapter
import com.evlalio.leamos.utils.SessionManager
import kotlin.math.floor

/**
 * Grid of fixed kid images. A tap records the position, and Save stores that image as the user's
 * kid photo.
 */
class KidGalleryFragment : Fragment() {
    /**
     * Starts at 0, so saving without tapping any image stores the first image.
     */
    private var currentSelection: Int = 0
    /**
     * Set only by newInstance, so an instance built with the plain constructor keeps null and Save
     * skips the callback.
     */
    private var closeHandle: (() -> Unit)? = null
    private val images = listOf(
        R.drawable.kids_image_1,
        R.drawable.kids_image_2,
        R.drawable.kids_image_3,
        R.drawable.kids_image_4,
        R.drawable.kids_image_5,
        R.drawable.kids_image_6
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kid_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.kidGalleryBackBtn).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        // Two columns is only a starting value until calculateSize runs after the first layout.
        requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).layoutManager =
            GridLayoutManager(requireContext(), 2)

        requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).adapter =
            KidGalleryAdapter(requireContext(), images) { position ->
                currentSelection = position
            }
        // The list width is not known before layout, so the column count is computed in a global
        // layout listener.
        val observer =  requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).viewTreeObserver
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                calculateSize()
                // Removing the listener after its first call makes the resize happen once, not on
                // every later layout pass.
                requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        requireView().findViewById<Button>(R.id.kidsGallerySaveBtn).setOnClickListener {
            SessionManager.shared.userKidPhoto = images[currentSelection]
            closeHandle?.let { it() }
            // Triggers the back button's listener, so saving also pops this fragment off the back
            // stack.
            requireView().findViewById<ImageButton>(R.id.kidGalleryBackBtn).callOnClick()
        }
    }

    // Fits as many fixed-width columns as the list width allows and spreads the remaining space.
    private fun calculateSize() {
        val size = convertDPToPixels()
        val width = requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).width.toFloat()
        // Whole columns only, e.g. 152 dp at density 2 is 304 px; a 1080 px list gives floor(3.55)
        // = 3. A list narrower than one column gives 0, which is raised to 1.
        val spanCount = floor(width / size).toInt().coerceAtLeast(1)
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).layoutManager as GridLayoutManager
        layoutManager.spanCount = spanCount
        // Leftover width is split by 2·spanCount−1, e.g. 1080 − 3·304 = 168 px over 5 gives a 33
        // px horizontal shift; with one column the divisor is 1.
        layoutManager.offsetChildrenHorizontal((((requireView().findViewById<RecyclerView>(R.id.rvKidsGallery).width - (spanCount * size)).coerceAtLeast(0f)) / (spanCount * 2 - 1)).toInt())
    }

    private fun convertDPToPixels(): Float {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Converts the fixed column width from dp to px, e.g. 152 dp at density 2 gives 304 px.
        return (columnSize * displayMetrics.density)
    }

    companion object {
        private const val columnSize = 152

        /**
         * The callback is stored on the new instance and later runs when Save is tapped.
         */
        fun newInstance(onClose: () -> Unit): KidGalleryFragment {
            val fragment = KidGalleryFragment()
            fragment.closeHandle = onClose
            return fragment
        }
    }
}
