/*
 * Drives the reader screen on top of GVReaderFragment: it shows and hides the top, bottom and
 * tools bars, moves through pages with the seek bar, edge taps and volume keys, and switches the
 * light or night mode and the one- or two-page layout. It also builds three popups: the table of
 * contents, the notes and highlights list, and the note editor. Text selection comes in through
 * the HighlightView listener callbacks, which keep the current selection in `highlight` and place
 * the floating highlight buttons next to it. The notes and highlights lists are rebuilt from the
 * book's highlight list each time they are opened. Most setup runs in initGUI, which the base
 * fragment calls once the view and activity exist.
 */
package com.evlalio.leamos.reader

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.gson.Gson
import com.evlalio.leamos.R
import com.evlalio.leamos.adapters.ExpandableListAdapter
import com.evlalio.leamos.reader.adapters.CustomReaderBookmarkAdapter
import com.evlalio.leamos.reader.adapters.CustomReaderTOCAdapter
import com.evlalio.leamos.reader.adapters.ReaderBookmarkHighlightAdapter
import com.evlalio.leamos.utils.EventsManager
import com.rennevio.gvreader.BitmapProvider
import com.rennevio.gvreader.GVReaderFragment
import com.rennevio.gvreader.HighlightHelper
import com.rennevio.gvreader.Utils
import com.rennevio.gvreader.analytics.BroadcastAnalyzer
import com.rennevio.gvreader.entities.Book
import com.rennevio.gvreader.entities.Bookmark
import com.rennevio.gvreader.entities.HighlightItem
import com.rennevio.gvreader.entities.TOCItem
import com.rennevio.gvreader.gui.view.HighlightView
import com.unnamed.b.atv.model.TreeNode

import org.apache.commons.lang3.math.NumberUtils
import kotlin.jvm.internal.Ref

/**
 * The root view of its layout must be a ConstraintLayout, because onViewCreated casts it to one to
 * attach the highlight buttons. The class also receives the HighlightView's selection start, move,
 * end and cancel events.
 */
class CustomGVReaderGUIFragment : GVReaderFragment(), HighlightView.HighlightListener {
    /**
     * Each of the three popups starts as null and is built lazily: the index by loadTOC, the notes
     * list by loadBookmarks, and the note editor by loadNotesCreation.
     */
    var tocPopup: PopupWindow? = null
    internal var notesPopup: PopupWindow? = null
    private var notesCreationPopup: PopupWindow? = null
    /**
     * The watcher currently attached to the note editor's text field. It is kept so the next
     * initNotesCreation can remove it before adding a new one.
     */
    private var notesTextWatcher: TextWatcher? = null

    /**
     * Built from the flattened TOC tree each time loadTOC runs.
     */
    internal var adapter: CustomReaderTOCAdapter? = null

    /**
     * The two list adapters wrap the `highlights` and `notes` lists below. Clearing and refilling
     * those lists, followed by notifyDataSetChanged, updates both popups.
     */
    internal var readerTextMarkAdapter: CustomReaderBookmarkAdapter? = null
    internal var readerNotesAdapter: CustomReaderBookmarkAdapter? = null

    private var bookTitle: String? = null

    /**
     * Supplies the floating highlight button bar (`highlightButtons`). The bar is attached to the
     * root layout in onViewCreated and wired in initBookmarksMenu.
     */
    private var highlightButtonsInitializer: CustomHighlightButtonsInitializer? = null
    internal var highlightButtons: ViewGroup? = null

    /**
     * The current text selection. It is set by a long press or by the end of a handle drag, and
     * cleared on cancel. Callers outside the class can read it but cannot assign it.
     */
    var highlight: HighlightHelper? = null
        private set

    private var listAdapter: ExpandableListAdapter? = null
    private var tocItem: TOCItem? = null

    /**
     * True only while the seek bar is being dragged by touch. The bar's page labels update only
     * when this is set, so progress changes made in code do not rewrite them. It is internal so
     * the touch listener helper can set it.
     */
    internal var fromSeekTouch: Boolean = false

    /**
     * Bound to the looper of the thread that creates the fragment. Its only job is the delayed
     * auto-hide of the controls.
     */
    private val handler = Handler()
    /**
     * Hides every bar. onResume schedules it and onPause and onTouchEvent cancel it.
     */
    private val hideMenuRunnable = Runnable { hideControls() }

    /**
     * Filled by openBookmarks. Items with an empty or null title go to `highlights`, and titled
     * items go to `notes`.
     */
    val highlights = ArrayList<HighlightItem>()
    val notes = ArrayList<HighlightItem>()

    /**
     * The progress overlay is shown right away, and the gesture handlers below ignore taps and
     * scrolls while it is visible.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val progressLayout = requireView().findViewById<RelativeLayout>(R.id.progress)
        progressLayout.visibility = View.VISIBLE
        requireView().findViewById<HighlightView>(R.id.highlightOverlay)!!.setHighlightListener(this)
        requireView().findViewById<HighlightView>(R.id.highlightOverlay)!!.setHighlightColor(highlightColor)
        // The button bar starts hidden and is pinned to the top-left of the root layout.
        // showHighlightButtons later moves it by setting its top and left margins.
        highlightButtonsInitializer = CustomHighlightButtonsInitializer(this)
        highlightButtonsInitializer?.getView()?.also {
            highlightButtons = it
        }

        highlightButtons?.also {
            it.visibility = View.GONE

            val set = ConstraintSet()
            // Fixed id so the constraint set can reference the buttons
            val id = 111111111111111L
            it.id = id.toInt()
            // Throws ClassCastException if the fragment layout's root is not a ConstraintLayout.
            val last = v as ConstraintLayout
            last.addView(it)
            // The set is cloned only after addView, so it includes the new child before the two
            // connections are applied.
            set.clone(last)
            set.connect(it.id, ConstraintSet.TOP, last.id, ConstraintSet.TOP)
            set.connect(it.id, ConstraintSet.LEFT, last.id, ConstraintSet.LEFT)
            set.applyTo(last)
        }
    }

    /**
     * The controls appear on every resume and fade out 2000 ms later, unless a touch cancels the
     * pending hide first.
     */
    override fun onResume() {
        super.onResume()
        showControls()
        handler.postDelayed(hideMenuRunnable, 2000)
    }

    /**
     * The pending auto-hide is removed so it cannot run against a paused fragment.
     */
    override fun onPause() {
        val context = requireActivity()
        EventsManager.clearGVReaderError(context.applicationContext)
        handler.removeCallbacks(hideMenuRunnable)

        super.onPause()
    }

    /**
     * Called by the base fragment to get its gesture detector. Taps, long presses, flings and
     * scrolls are handled by the inner NormalGestureDetector below.
     */
    override fun buildGestureDetector(context: Context?): GestureDetector {
        return GestureDetector(context, NormalGestureDetector())
    }

    /**
     * If either the main bar or the tools bar is visible, everything is hidden. Otherwise
     * showControls brings back only the main and top bars, not the tools bar.
     */
    private fun switchControls() {
        val view = requireView().findViewById<ConstraintLayout>(R.id.mainControls)
        val viewTools = requireView().findViewById<ConstraintLayout>(R.id.toolsControls)
        if (view.visibility == View.VISIBLE || viewTools.visibility == View.VISIBLE) {
            hideControls()
        } else {
            showControls()
        }
    }

    /**
     * Each bar is animated out only if it is visible, so calling this again while already hidden
     * does nothing visible. The soft keyboard is also closed through whichever view holds focus.
     * The method does nothing when the fragment has no activity.
     */
    internal fun hideControls() {
        val activity = getActivity()
        if (activity != null) {
            if (requireView().findViewById<ConstraintLayout>(R.id.mainControls).visibility == View.VISIBLE) {
                val bottomOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.bottom_out)
                Utils.visibilityAnimation(
                    requireView().findViewById<ConstraintLayout>(R.id.mainControls),
                    bottomOutAnimation,
                    View.GONE
                )
            }
            if (requireView().findViewById<FrameLayout>(R.id.topControls).visibility == View.VISIBLE) {
                val topOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.top_out)
                Utils.visibilityAnimation(
                    requireView().findViewById<FrameLayout>(R.id.topControls),
                    topOutAnimation,
                    View.GONE
                )
            }
            if (requireView().findViewById<ConstraintLayout>(R.id.toolsControls).visibility == View.VISIBLE) {
                val bottomOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.bottom_out)
                Utils.visibilityAnimation(
                    requireView().findViewById<ConstraintLayout>(R.id.toolsControls),
                    bottomOutAnimation,
                    View.GONE
                )
            }
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm != null) {
                // currentFocus can be null when nothing is focused, and then the keyboard call is
                // skipped.
                var view: View? = activity.currentFocus
                view?.let {
                    imm.hideSoftInputFromWindow(
                        it.windowToken,
                        0
                    )
                }
            }
        }
    }

    /**
     * This only acts when the main bar is hidden. It then shows the main and top bars together and
     * slides them in from the bottom and top edges.
     */
    private fun showControls() {
        val activity = getActivity()
        if (activity != null) {
            if (requireView().findViewById<ConstraintLayout>(R.id.mainControls).visibility != View.VISIBLE) {
                requireView().findViewById<ConstraintLayout>(R.id.mainControls).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.topControls).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.mainControls).startAnimation(
                    AnimationUtils.loadAnimation(
                        activity,
                        R.anim.bottom_in
                    )
                )
                requireView().findViewById<FrameLayout>(R.id.topControls).startAnimation(
                    AnimationUtils.loadAnimation(
                        activity,
                        R.anim.top_in
                    )
                )
            }
        }
    }

    public override fun showProgress(show: Boolean) {
        // Posted to the view's queue so it can be called from any thread, also by a render that
        // ends after the view is gone.
        val progressLayout = view?.findViewById<RelativeLayout>(R.id.progress)
        // If the view is already gone, progressLayout is null and nothing is posted.
        progressLayout?.post(Runnable {
            progressLayout.visibility = if (show) View.VISIBLE else View.GONE
        })
    }

    /**
     * The analyzer gets the activity and the book id, and the highlight add, remove and select
     * events below are reported to it.
     */
    override fun initAnalyzer() {
        val activity = getActivity()
        analyzer = BroadcastAnalyzer(activity, book.id)
    }

    /**
     * The order matters: initBookmarksMenu builds the TOC and bookmark popups and gives the
     * overlay its render before any tap can open them. Nothing is set up if the view or activity
     * is missing.
     */
    override fun initGUI() {
        if (view != null && activity != null) {
            initSeekBar()
            initBack()
            initMainControls()
            initToolsMenu()
            initBookmarksMenu()
            initSideNavigation()
        }
    }

    /**
     * After the base class has measured, MeasureRunnable runs on a new thread. 150 ms later, the
     * book's saved reading bookmark is handed to the bitmap provider on the main thread, provided
     * the fragment is still attached.
     */
    override fun onMeasured(width: Int, height: Int) {
        super.onMeasured(width, height)
        Thread(MeasureRunnable(this)).start()
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (view != null && activity != null) {
                bitmapProvider?.setCurrentBookmark(book.readingInfo?.readingBookmark)
            }
        }, 150)
    }

    /**
     * Progress runs from 0 to pagesCount - 1, which stands for pages 1 to pagesCount. getPageCount
     * reads this back as max + 1.
     */
    private fun initSeekBar() {
        requireView().findViewById<SeekBar>(R.id.seekbar).max = pagesCount - 1
        updatePageSeekBar()
        // A one-page book gives max 0, so the bar is disabled.
        if (requireView().findViewById<SeekBar>(R.id.seekbar).max == 0) {
            requireView().findViewById<SeekBar>(R.id.seekbar).isEnabled = false
        }
        requireView().findViewById<TextView>(R.id.seekbarLbl).text = getPageCount().toString()
        requireView().findViewById<SeekBar>(R.id.seekbar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Example: with 200 pages, progress 49 gives page 50 and 50 * 100 / 200 = 25,
                    // so the labels show "Pág. 50 (25%)" and "50 de 200 (25%)". The integer
                    // division truncates, so page 1 of 3 shows 33%.
                    if (fromSeekTouch) {
                        val pageNumber = progress + 1
                        val percent = pageNumber * 100 / getPageCount()
                        requireView().findViewById<TextView>(R.id.seekbarPageNumberLbl).text =
                            String.format("Pág. %d (%d%%)", pageNumber, percent)
                        requireView().findViewById<TextView>(R.id.readersPageNumberLbl).text =
                            String.format("%d de %d (%d%%)", pageNumber, getPageCount(), percent)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        requireView().findViewById<SeekBar>(R.id.seekbar).setOnTouchListener(SeekBarTouchListener(this))
    }

    /**
     * This is called at init, after every switch between one and two pages, and whenever the
     * bitmap provider becomes idle.
     */
    private fun updatePageSeekBar() {
        // The current pages are read on a worker thread, and the bar and labels are then updated
        // on the UI thread.
        Thread(PageSeekBarRunnable(this)).start()
    }

    override fun onStateChanged(state: BitmapProvider.BitmapProviderState?) {
        super.onStateChanged(state)
        // An IDLE provider has settled on a page, so the bar and labels are refreshed then.
        if (state == BitmapProvider.BitmapProviderState.IDLE) {
            updatePageSeekBar()
        }
    }

    private fun initBack() {
        requireView().findViewById<ImageButton>(R.id.readerBackBtn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The activity goes back only when lockForBack is 0. The counter is reset to 0 on
                // every tap either way, so any other value blocks exactly one tap.
                if (lockForBack == 0) requireActivity().onBackPressed()
                lockForBack = 0
            }
        })
    }

    private fun initMainControls() {
        // All listeners are attached on the UI thread. The previous and next buttons act only
        // while the main bar is visible, so a tap that lands during its hide animation is ignored.
        requireActivity().runOnUiThread(Runnable {
            requireView().findViewById<ImageButton>(R.id.seekBackwardBtn)
                .setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        val view = requireView().findViewById<ConstraintLayout>(R.id.mainControls)
                        if (view.visibility == View.VISIBLE) {
                            bitmapProvider?.gotoPrev()
                        }
                    }
                })

            requireView().findViewById<ImageButton>(R.id.seekForwardBtn)
                .setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        val view = requireView().findViewById<ConstraintLayout>(R.id.mainControls)
                        if (view.visibility == View.VISIBLE) {
                            bitmapProvider?.gotoNext()
                        }
                    }
                })

            // A local copy of the inherited book lets the null checks below hold for the whole
            // block.
            val book = book
            if (book != null && book.format != null) {
                // screenWidth 1 means the single-page mode. Here it forces portrait if the device
                // is in landscape. screenWidth 2 only sets the button icon at startup and does not
                // force an orientation.
                if (book.format.screenWidth == 1) {
                    requireView().findViewById<ImageButton>(R.id.screenModeBtn)
                        .setBackgroundResource(R.drawable.screen_1_shape)
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        requireActivity()
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    }
                } else {
                    requireView().findViewById<ImageButton>(R.id.screenModeBtn)
                        .setBackgroundResource(R.drawable.screen_2_shape)
                }
            }

            requireView().findViewById<ImageButton>(R.id.screenModeBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val book = book
                        if (book != null && book.format != null) {
                            // The toggle swaps the format between 1x2 and 2x1. It then recomputes
                            // the format, lays out the reader again and sets the matching icon and
                            // orientation: single page forces portrait, and double page forces
                            // landscape.
                            if (book.format.screenWidth == 1) {
                                book.format.screenWidth = 2
                                book.format.screenHeight = 1
                            } else {
                                book.format.screenWidth = 1
                                book.format.screenHeight = 2
                            }
                            book.format.updateConfiguration()
                            requireView().findViewById<ConstraintLayout>(R.id.readerBackground)
                                .requestLayout()

                            if (book.format.screenWidth == 1) {
                                requireView().findViewById<ImageButton>(R.id.screenModeBtn)
                                    .setBackgroundResource(R.drawable.screen_1_shape)
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    requireActivity()
                                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                                }
                            } else {
                                requireView().findViewById<ImageButton>(R.id.screenModeBtn)
                                    .setBackgroundResource(R.drawable.screen_2_shape)
                                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    requireActivity()
                                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                                }
                            }

                            // The document is rendered again with the new format and the seek bar
                            // is re-read.
                            renderDocument()
                            updatePageSeekBar()
                        }
                    }
                })

            requireView().findViewById<ImageButton>(R.id.tocBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        openTOC()
                    }
                })

            requireView().findViewById<ImageButton>(R.id.marksBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        openBookmarks()
                    }
                })
        })
        // The bottom bar's TOC, tools and bookmarks buttons and the sample banner
        requireActivity().runOnUiThread(MainControlsRunnable(this))
    }

    internal fun openTOC() {
        // Built again on each open, so its page numbers follow the layout shown (font size,
        // margins). Until initGUI has run it is null and the button does nothing.
        if (tocPopup != null) {
            loadTOC()
            tocPopup!!.showAtLocation(view, Gravity.TOP or Gravity.START, 0, 0)
        }
    }

    /**
     * Both lists are rebuilt from the book's highlight list, and only items the render reports as
     * valid are kept. Example: items titled "- Idea" and "" become one note and one highlight.
     */
    internal fun openBookmarks() {
        notes.clear()
        highlights.clear()

        val highlightList = book.readingInfo.highlightList
        highlightList.forEach { highlightItem ->
            val isValidHighlight = render.isHighlightValid(highlightItem)
            if (isValidHighlight) {
                val hasTitle = highlightItem.title?.let { title -> title.isNotEmpty() }
                    ?: false
                if (hasTitle) {
                    notes.add(highlightItem)
                } else {
                    highlights.add(highlightItem)
                }
            }
        }

        // The adapters hold these same list objects, so notifying them is enough to refresh both
        // popups.
        readerNotesAdapter?.notifyDataSetChanged()
        readerTextMarkAdapter?.notifyDataSetChanged()

        // Clicking the notes tab in code makes each opening start on the notes tab. If the format
        // has no highlight support, notesPopup is null: the lists are still rebuilt but nothing is
        // shown.
        notesPopup?.let {
            val notesButton: LinearLayout? = it.contentView.findViewById(R.id.notes_btn)
            notesButton?.performClick()
            it.showAtLocation(view, Gravity.TOP or Gravity.START, 0, 0)
        }
    }

    /**
     * The tools button toggles the top bar and the tools bar together. Its choice is based only on
     * whether the top bar is visible.
     */
    private fun initToolsMenu() {
        requireActivity().runOnUiThread(Runnable {
            requireView().findViewById<ImageButton>(R.id.toolsBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val topControlsLayout = requireView().findViewById<FrameLayout>(R.id.topControls)
                        val toolsControlsLayout = requireView().findViewById<ConstraintLayout>(R.id.toolsControls)
                        if (topControlsLayout.visibility == View.VISIBLE) {
                            Utils.visibilityAnimation(topControlsLayout, AnimationUtils.loadAnimation(activity, R.anim.top_out), View.GONE)
                            Utils.visibilityAnimation(toolsControlsLayout, AnimationUtils.loadAnimation(activity, R.anim.bottom_out), View.GONE)
                        }
                        else {
                            Utils.visibilityAnimation(topControlsLayout, AnimationUtils.loadAnimation(activity, R.anim.top_in), View.VISIBLE)
                            Utils.visibilityAnimation(toolsControlsLayout, AnimationUtils.loadAnimation(activity, R.anim.bottom_in), View.VISIBLE)
                        }
                    }
                })
            requireView().findViewById<ImageButton>(R.id.lightModeBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        makeLightMode()
                    }
                })
            requireView().findViewById<ImageButton>(R.id.nightModeBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        makeNightMode()
                    }
                })
            // The starting mode comes from the defaultLightMode boolean resource.
            if (resources.getBoolean(R.bool.defaultLightMode)) {
                makeLightMode()
            } else {
                makeNightMode()
            }
        })
        // Font size, margins, brightness and the book's own light or night mode
        requireActivity().runOnUiThread(InitToolsMenuRunnable(this))
    }

    /**
     * This and makeNightMode disable the button of the mode now in use and enable the other. Both
     * also reset the overlay to highlightColor.
     */
    internal fun makeLightMode() {
        requireView().findViewById<ConstraintLayout>(R.id.readerBackground).setBackgroundColor(resources.getColor(R.color.white))

        requireView().findViewById<TextView>(R.id.readersPageNumberLbl).setBackgroundColor(resources.getColor(R.color.background))
        requireView().findViewById<TextView>(R.id.readersPageNumberLbl).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<HighlightView>(R.id.highlightOverlay).setHighlightColor(highlightColor)

        requireView().findViewById<ImageButton>(R.id.lightModeBtn).isEnabled = false
        requireView().findViewById<ImageButton>(R.id.nightModeBtn).isEnabled = true
    }

    internal fun makeNightMode() {
        requireView().findViewById<ConstraintLayout>(R.id.readerBackground)
            .setBackgroundColor(resources.getColor(R.color.black))

        requireView().findViewById<TextView>(R.id.readersPageNumberLbl).setBackgroundColor(resources.getColor(R.color.dark_grey))
        requireView().findViewById<TextView>(R.id.readersPageNumberLbl).setTextColor(resources.getColor(R.color.white))
        requireView().findViewById<HighlightView>(R.id.highlightOverlay).setHighlightColor(highlightColor)

        requireView().findViewById<ImageButton>(R.id.lightModeBtn).isEnabled = true
        requireView().findViewById<ImageButton>(R.id.nightModeBtn).isEnabled = false
    }

    /**
     * The TOC popup is always built. The bookmarks popup, the overlay's render and the highlight
     * buttons are set up only when the format supports highlighting. Otherwise notesPopup stays
     * null.
     */
    private fun initBookmarksMenu() {
        loadTOC()
        if (book.format.supportHighlight()) {
            loadBookmarks()

            requireView().findViewById<HighlightView>(R.id.highlightOverlay).setRender(render)

            if (highlightButtonsInitializer != null) {
                highlightButtonsInitializer!!.init(requireView().findViewById(R.id.highlightOverlay), readerTextMarkAdapter)
            }
        }
    }

    /**
     * Depth-first walk of a TOC subtree. Each descendant is appended to toTOCItem and to toList,
     * and a matching tree node is added under toNode. Each depth level adds eight spaces before
     * both the title and the page label. Example: "Intro" at depth 1 on page 12 becomes "
     * Intro|        Página 12". toTOCItem and toNode must not be null.
     */
    private fun addSubitems(
        subitems: List<TOCItem>,
        toNode: TreeNode?,
        toTOCItem: TOCItem?,
        toList: MutableList<String>,
        depthLevel: Int
    ) {
        if (!subitems.isEmpty()) {
            val valSpacesBuilder = StringBuilder()
            for (i in 0 until depthLevel) {
                valSpacesBuilder.append("        ")
            }
            for (subitem in subitems) {
                toTOCItem!!.addSubitem(subitem)
                val node = TreeNode(subitem.text)
                toNode!!.addChild(node)
                toList.add(
                    "$valSpacesBuilder${subitem.text}"
                            + "|$valSpacesBuilder" + "Página " + render!!.getPageFromLocation(
                        subitem.bookmark.default
                    ).toInt()
                )
                // Each child level is one step deeper and is added to the same toTOCItem and
                // toList. The whole subtree of a chapter therefore ends up in a single flat list.
                addSubitems(
                    subitem.subItems,
                    node,
                    toTOCItem,
                    toList,
                    depthLevel + 1
                )
            }
        }
    }

    /**
     * Returns early if the fragment is detached. The render's TOC is cached on the first call
     * only, but page numbers are read again on every call.
     */
    private fun loadTOC() {
        if (view == null || activity == null) {
            return
        }

        val listDataHeader: MutableList<String> = ArrayList()
        val listDataChild = HashMap<String, List<String>>()

        if (tocItem == null) {
            tocItem = render!!.toc
        }

        val group = TOCItem()
        val root = TreeNode.root()
        // The current bookmark is cut at its first "#". If that matches a top-level chapter's
        // default bookmark, it is replaced by the chapter title so the adapter can mark the
        // current chapter. Deeper entries are never matched.
        var choosedItem: String =
            render!!.currentBookmark.split("#".toRegex()).toTypedArray().get(0)

        if (tocItem != null) {
            // Each top-level chapter becomes a group header "title|Página N" and its flattened
            // descendants become that group's children. The child map is keyed by title, so two
            // chapters with the same title share one entry and the later one wins.
            for (i in tocItem!!.subItems.indices) {
                group.addSubitem(tocItem!!.subItems[i])
                if (choosedItem == tocItem!!.subItems[i].bookmark.default) {
                    choosedItem = tocItem!!.subItems[i].text
                }
                val node = TreeNode(tocItem!!.subItems[i].text)
                listDataHeader.add(
                    tocItem!!.subItems[i].text
                            + "|Página "
                            + render!!.getPageFromLocation(tocItem!!.subItems[i].bookmark.default)
                        .toInt()
                )
                val listValSpace = ArrayList<String>()
                addSubitems(
                    tocItem!!.subItems[i].subItems,
                    node,
                    group,
                    listValSpace,
                    1
                )
                root.addChild(node)
                listDataChild[tocItem!!.subItems[i].text] = listValSpace
            }
        }
        // `group` now holds every entry in reading order: each chapter followed by its
        // descendants.
        adapter = CustomReaderTOCAdapter(activity, group)

        val tocView =
            (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)?.inflate(
                R.layout.custom_reader_treeview,
                requireView().findViewById<ConstraintLayout>(R.id.readerBackground),
                false
            )
        val expView = tocView?.findViewById<View>(R.id.lvExp) as ExpandableListView?
        val btnClose = tocView?.findViewById<View>(R.id.btn_close_index) as ImageButton?

        listAdapter =
            object : TocExpandableListAdapter(
                this, expView, listDataHeader, listDataChild, Ref.ObjectRef<String>().apply { element = choosedItem },
                requireActivity(),
                listDataHeader,
                listDataChild,
                choosedItem
            ) {
                // Keep a single chapter expanded at a time
                override fun onGroupExpanded(groupPosition: Int) {
                    // For example, expanding group 2 of 5 collapses groups 0, 1, 3 and 4.
                    super.onGroupExpanded(groupPosition)
                    for (index in listDataHeader.indices) {
                        if (index != groupPosition) {
                            expView?.collapseGroup(index)
                        }
                    }
                }
            }
        // expView is null if inflation failed, and then no adapter or listeners are set.
        if (expView != null) {
            expView.setAdapter(
                listAdapter as android.widget.ExpandableListAdapter
            )
        }

        // Tapping any entry, child or group, goes to it and closes the index popup.
        expView?.setOnItemClickListener(TocItemClickListener(this))

        // Child taps have their own listener next to the item listener.
        expView?.setOnChildClickListener(TocChildClickListener(this))

        btnClose?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                tocPopup?.dismiss()
            }
        })

        // The popup is built fresh on every load and replaces the previous one. It fills the
        // screen over a transparent background and does not take focus.
        tocPopup = PopupWindow(activity).apply {
            setContentView(tocView)
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            isTouchable = true
            isOutsideTouchable = true
            isFocusable = false
            animationStyle = R.style.Animations_PopUp_rightUp
        }
    }

    /**
     * Builds the notes and highlights popup once, from initBookmarksMenu. The two tab listeners
     * get both lists and their empty-state messages so they can switch between them.
     */
    private fun loadBookmarks() {
        val bookmarksList =
            (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)?.inflate(
                R.layout.bookmarks_list,
                requireView().findViewById<ConstraintLayout>(R.id.readerBackground),
                false
            )

        bookmarksList?.also { bmsList ->
            val notesList: ListView = bmsList.findViewById(R.id.notes_list)
            val hightlightsList: ListView = bmsList.findViewById(R.id.highlights_list)
            val notesBtn: LinearLayout = bmsList.findViewById(R.id.notes_btn)
            val highlightsBtn: LinearLayout = bmsList.findViewById(R.id.highlights_btn)
            val noNotesMessage: ConstraintLayout = bmsList.findViewById(R.id.no_notes_message)
            val noHighlightsMessage: ConstraintLayout = bmsList.findViewById(R.id.no_highlights_message)
            val closeBmsListBtn: ImageButton = bmsList.findViewById(R.id.close_list_btn)

            notesBtn.setOnClickListener(NotesTabClickListener(notesBtn, highlightsBtn, noNotesMessage, notesList, noHighlightsMessage, hightlightsList, this, bmsList))
            highlightsBtn.setOnClickListener(HighlightsTabClickListener(notesBtn, highlightsBtn, noHighlightsMessage, hightlightsList, noNotesMessage, notesList, this, bmsList))
            closeBmsListBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    notesPopup?.dismiss()
                }
            })

            // One listener serves both lists. Deleting removes the highlight from the overlay by
            // its index, drops it from the book's list, reports it to the analyzer and redraws the
            // page without the mark.
            val bookmarksDeleteListener = object : CustomReaderBookmarkAdapter.OnDeleteListener {
                override fun onHighlightDeleted(pos: Int, item: HighlightItem?) {
                    item?.also {
                        removeHighlight(it.index)
                        book?.readingInfo?.highlightList?.remove(it)
                        analyzer!!.onHighlightRemoved(it)
                        bitmapProvider?.silentRender()
                    }
                }
            }

            // A tap on a note or highlight goes to it and closes the popup.
            val onBookmarkItemClick = BookmarkItemClickListener(this, bmsList)

            // Each adapter wraps one of the shared lists that openBookmarks refills.
            readerNotesAdapter =
                CustomReaderBookmarkAdapter(
                    activity,
                    notes,
                    bookmarksDeleteListener
                )

            readerTextMarkAdapter =
                CustomReaderBookmarkAdapter(
                    activity,
                    highlights,
                    bookmarksDeleteListener
                )

            notesList.onItemClickListener = onBookmarkItemClick
            hightlightsList.onItemClickListener = onBookmarkItemClick

            // Attaching the adapters to the list views is posted to the UI thread.
            activity?.runOnUiThread(LoadBookmarksAdaptersRunnable(notesList, hightlightsList, this, bmsList))

            // Uses the same full-screen, transparent, non-focusable setup as the TOC popup.
            notesPopup = PopupWindow(activity).also {
                it.contentView = bmsList
                it.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = ViewGroup.LayoutParams.MATCH_PARENT
                it.isTouchable = true
                it.isOutsideTouchable = true
                it.isFocusable = false
                it.animationStyle = R.style.Animations_PopUp_rightUp
            }
        }
    }

    /**
     * Opens the note editor for the current selection. The popup is reused between calls, so the
     * text field is cleared and its watcher replaced each time.
     */
    fun initNotesCreation() {
        loadNotesCreation()

        // Close and Cancel both dismiss the editor and drop the current selection.
        val onCloseListener = View.OnClickListener {
            notesCreationPopup?.dismiss()
            onSelectionCanceled()
        }

        notesCreationPopup?.contentView?.findViewById<ImageButton>(R.id.close_note_dialog_btn)
            ?.setOnClickListener(onCloseListener)
        notesCreationPopup?.contentView?.findViewById<Button>(R.id.negativeButton)
            ?.setOnClickListener(onCloseListener)

        val positiveButton =
            notesCreationPopup?.contentView?.findViewById<Button>(R.id.positiveButton)
        // The save button starts dimmed. The text watcher receives the button so it can respond to
        // typing.
        positiveButton?.alpha = 0.4f

        val editText = notesCreationPopup?.contentView?.findViewById<EditText>(R.id.etInput)
        // The popup is created non-focusable. It becomes focusable, and is updated, only once the
        // text field gains focus, so the keyboard can type into it.
        editText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    notesCreationPopup?.setFocusable(true)
                    notesCreationPopup?.update()
                }
            }
        })

        // Removing the old watcher first stops watchers from piling up on the reused field across
        // openings.
        notesTextWatcher?.let { editText?.removeTextChangedListener(it) }
        notesTextWatcher = NotesTextWatcher(positiveButton).also { editText?.addTextChangedListener(it) }
        editText?.setText("")
        editText?.isCursorVisible = true
        editText?.requestFocus()

        positiveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty note falls back to bookTitle, or "Sin título" if that is null. The
                // title is stored with a "- " prefix, so "Idea" is saved as "- Idea". A non-empty
                // title is what makes openBookmarks list the item as a note.
                val text = editText?.text.toString().let {
                    when {
                        it.isEmpty() -> bookTitle ?: "Sin título"
                        else -> it
                    }
                }

                // getHighlightItem requires `highlight` to be non-null when the button is pressed.
                getHighlightItem().apply {
                    title = "- $text"
                    book.readingInfo.highlightList.add(this)
                    getAnalyzer()?.onHighlightAdded(this)
                    readerNotesAdapter?.add(this)
                }

                notesCreationPopup?.dismiss()
            }

        })

        notesCreationPopup?.showAtLocation(view, Gravity.TOP or Gravity.START, 0, 0)
        // NotesCreationRunnable gets the field 500 ms after the popup is shown.
        Handler(Looper.getMainLooper()).postDelayed(NotesCreationRunnable(this, editText), 500)
    }

    /**
     * Returns at once if the editor popup already exists, so it is inflated only once.
     */
    private fun loadNotesCreation() {
        notesCreationPopup?.let {
            return
        }
        (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?)?.also {
            it.inflate(
                R.layout.custom_reader_note_creation,
                requireView().findViewById<ConstraintLayout>(R.id.readerBackground),
                false
            )?.also { noteView ->
                notesCreationPopup = PopupWindow(activity).also { popupWindow ->
                    popupWindow.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                    popupWindow.contentView = noteView
                    popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
                    popupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
                    popupWindow.isTouchable = true
                    popupWindow.isOutsideTouchable = true
                    popupWindow.isFocusable = false
                    popupWindow.animationStyle = R.style.Animations_PopUp_RightDown
                    // INPUT_METHOD_NEEDED lets the soft keyboard sit alongside the popup.
                    popupWindow.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                }
            }
        }
    }

    /**
     * The reader view handles every touch. For zoomable formats the scale detector sees the event
     * first, and events during a pinch stop there. All other events go to the gesture detector,
     * and each finger lift calls addHQ on the reader view.
     */
    private fun initSideNavigation() {
        readerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (book.format.isZoomable) {
                    scaleGestureDetector.onTouchEvent(event)
                    if (readerView.isScaling) {
                        return true
                    }
                }
                gestureDetector.onTouchEvent(event)
                if (event.action == MotionEvent.ACTION_UP) {
                    readerView.addHQ()
                }
                return true
            }
        })
    }

    /**
     * A new drag hides the buttons until onSelectionEnd places them again.
     */
    override fun onSelectionStart() {
        if (highlightButtons != null) {
            highlightButtons!!.visibility = View.GONE
        }
    }

    /**
     * Passes the bottom-left of the start handle and the bottom-right of the end handle to the
     * render. The render fills `rects`, and its return value is passed back unchanged.
     */
    override fun onSelectionMove(start: RectF?, end: RectF?, rects: MutableList<RectF>?): Int {
        return render!!.getHighlightRects(start!!.left, start.bottom, end!!.right, end.bottom, rects)
    }

    /**
     * This only runs while a selection exists. The old highlight is removed before the new one is
     * built from the two points. If that build returns null, the selection stays cleared and the
     * buttons stay hidden.
     */
    override fun onSelectionEnd(start: PointF?, end: PointF?, helper: HighlightHelper?) {
        if (highlight == null) {
            return
        }

        removeHighlight(helper)

        highlight = highlight(start, end)

        if (highlight == null) {
            return
        }

        requireView().findViewById<HighlightView>(R.id.highlightOverlay).setPosition(highlight)

        showHighlightButtons()
    }

    /**
     * Clears the selection, the button bar and the overlay. It is also called when the note editor
     * is closed or cancelled.
     */
    override fun onSelectionCanceled() {
        removeHighlight(highlight)
        highlight = null

        if (highlightButtons != null) {
            highlightButtons!!.visibility = View.GONE
        }

        val v = requireView().findViewById<HighlightView>(R.id.highlightOverlay)

        v.visibility = View.GONE
    }

    /**
     * Any touch cancels the pending auto-hide of the controls. The action value is not used.
     */
    fun onTouchEvent(action: Int) {
        handler.removeCallbacks(hideMenuRunnable)
    }

    /**
     * Volume down gives the same fling as a tap on the right edge, and volume up the same as a tap
     * on the left edge. Every key, including any other key code, is reported as handled.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            readerView.onFling(null, null, -500F, 0F)
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            readerView.onFling(null, null, 500F, 0F)
        }
        return true
    }

    /**
     * The page count is read back from the seek bar, so it is only valid after initSeekBar has set
     * max.
     */
    fun getPageCount(): Int {
        return requireView().findViewById<SeekBar>(R.id.seekbar).max + 1
    }

    /**
     * Places the button bar next to the current selection, then reports the selection to the
     * analyzer. It does nothing if the view, the selection or the bar is missing.
     */
    private fun showHighlightButtons() {
        if (view == null || highlight == null || highlightButtons == null) {
            return
        }

        val width = requireView().width
        val height = requireView().height

        val top = highlight!!.startRect.top.toInt()
        var bottom = highlight!!.endRect.bottom.toInt()
        val end = NumberUtils.max(
            *floatArrayOf(
                highlight!!.startRect.right.toInt().toFloat(),
                highlight!!.endRect.right.toInt().toFloat()
            )
        ).toInt()

        // Before the bar's first layout its measured size is 0, so 175 is used for both sides.
        val buttonsHeight =
            if (highlightButtons!!.measuredHeight == 0) 175 else highlightButtons!!.measuredHeight
        val buttonsWidth =
            if (highlightButtons!!.measuredWidth == 0) 175 else highlightButtons!!.measuredWidth

        var x: Int
        var y: Int

        // Below the selection if it fits, otherwise above it, otherwise over its first line
        if (bottom + buttonsHeight < height - 50) {
            y = bottom + 50
        } else {
            val abbTop = requireView().findViewById<FrameLayout>(R.id.topControls).height
            if (top - 20 - buttonsHeight > abbTop) {
                y = top - buttonsHeight - 20
            } else {
                y = highlight!!.startRect.bottom.toInt()
            }
        }

        // Example with a width of 1080, a selection end of 1000 and a bar width of 175: 1175 is
        // not below 1060, so x = 1080 - 50 - 175 = 855. Otherwise the bar starts one third of its
        // width left of the selection end.
        if (end + buttonsWidth < width - 20) {
            x = end - buttonsWidth / 3
        } else {
            x = width - 50 - buttonsWidth
        }

        // The bar's layout params must be MarginLayoutParams, since its position is held in its
        // top and left margins.
        val params = (highlightButtons!!.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = y
            leftMargin = x
        }
        highlightButtons!!.layoutParams = params
        highlightButtons!!.visibility = View.VISIBLE
        highlightButtons!!.invalidate()

        // Builds the same item getHighlightItem does, with an empty title, and reports it as a
        // fresh selection.
        val item = HighlightItem(
            "",
            highlight!!.text,
            Bookmark(highlight!!.from, render!!.cfiBookmark(highlight!!.from)),
            Bookmark(highlight!!.to, render!!.cfiBookmark(highlight!!.to))
        )
        item.index = highlight!!.index
        analyzer!!.onHighlight(item)
    }

    /**
     * Closes only the top open popup, checked in the order note editor, notes list, index, and
     * returns false. A return of true means no popup was open.
     */
    fun customBackPressed(): Boolean {
        if (notesCreationPopup?.isShowing == true) {
            notesCreationPopup?.dismiss()
            return false
        } else if (notesPopup?.isShowing == true) {
            notesPopup?.dismiss()
            return false
        } else if (tocPopup?.isShowing == true) {
            tocPopup?.dismiss()
            return false
        }
        return true
    }

    /**
     * The selection must not be null. The item gets an empty title, the selection's text, start
     * and end bookmarks paired with their CFI strings, and the selection's index.
     */
    fun getHighlightItem(): HighlightItem {
        return highlight!!.run {
            HighlightItem(
                "",
                text,
                Bookmark(from, render!!.cfiBookmark(from)),
                Bookmark(to, render!!.cfiBookmark(to))
            ).also { it.index = index }
        }
    }

    override fun getViewId(): Int {
        return R.layout.fragment_custom_reader_gui
    }

    override fun onRefresh() {

    }

    /**
     * Contract for a button-bar provider: getView supplies the bar, and init connects it to the
     * overlay, an adapter and a popup.
     */
    interface HighlightButtonsInitializer {
        fun getView(): ViewGroup?

        fun init(highlightView: HighlightView, adapter: ReaderBookmarkHighlightAdapter, highlightsPopup: PopupWindow)
    }

    companion object {
        private const val PARAM_TITLE = "PARAM_TITLE"
        /**
         * Width, in pixels of raw screen coordinates, of the band at each edge where a tap turns
         * the page.
         */
        private const val SIDE_THRESHOLD = 75
        private const val marginScale = 5
        /**
         * Kept in the companion, so the value is shared by every instance of the fragment.
         */
        private var lockForBack = 0

        @JvmStatic
        fun newInstance(title: String?, book: Book?, highlightColor: Int): CustomGVReaderGUIFragment {
            return CustomGVReaderGUIFragment().also {
                it.arguments = Bundle().apply {
                    putString("PARAM_BOOK", Gson().toJson(book))
                    putString(PARAM_TITLE, title)
                    putInt("PARAM_COLOR", highlightColor)
                }
            }
        }
    }

    inner class NormalGestureDetector : GVReaderFragment.NormalGestureDetector() {
        /**
         * Taps are ignored while the progress overlay is visible. Example on a 1080-pixel-wide
         * display: rawX above 1005 moves forward and rawX below 75 moves back. A tap elsewhere
         * that the base class does not handle first dismisses visible highlight buttons along with
         * their selection; only if no buttons are shown does it toggle the bars.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (requireView().findViewById<RelativeLayout>(R.id.progress).visibility == View.VISIBLE) {
                return false
            }
            val display = requireActivity().windowManager.getDefaultDisplay()
            val size = Point()
            display.getSize(size)
            // The display width comes from getDefaultDisplay().getSize and is compared with
            // e.rawX, which is measured in screen coordinates.
            if (e.rawX > size.x - SIDE_THRESHOLD) {
                // right side
                readerView.onFling(null, null, -500f, 0f)
                return false
            }
            if (e.rawX < SIDE_THRESHOLD) {
                // left side
                readerView.onFling(null, null, 500f, 0f)
                return false
            }
            if (!super.onSingleTapUp(e)) {
                if (highlightButtons != null && highlightButtons!!.visibility == View.VISIBLE) {
                    removeHighlight(highlight)
                    highlightButtons!!.visibility = View.GONE
                    val v = requireView().findViewById<HighlightView>(R.id.highlightOverlay)
                    v.visibility = View.GONE
                } else {
                    switchControls()
                }
            }
            return true
        }

        /**
         * Only when loading has finished and the format supports highlighting, a long press starts
         * a selection at the touched point, shows the overlay there and places the buttons. If
         * nothing can be selected at that point, nothing is shown.
         */
        override fun onLongPress(e: MotionEvent) {
            if (requireView().findViewById<RelativeLayout>(R.id.progress).visibility == View.VISIBLE) {
                return
            }
            if (!book.format.supportHighlight()) {
                return
            }

            highlight = highlight(e.x, e.y)

            if (highlight == null) {
                return
            }

            val v = requireView().findViewById<HighlightView>(R.id.highlightOverlay)

            v.visibility = View.VISIBLE

            requireView().findViewById<HighlightView>(R.id.highlightOverlay)
                .setPosition(highlight)

            showHighlightButtons()
        }

        /**
         * Flings and scrolls are passed to the base class only when the progress overlay is
         * hidden. While it is visible they are swallowed, so pages cannot move during loading.
         */
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return if (requireView().findViewById<RelativeLayout>(R.id.progress).visibility == View.VISIBLE) {
                false
            } else super.onFling(e1, e2, velocityX, velocityY)
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return if (requireView().findViewById<RelativeLayout>(R.id.progress).visibility == View.VISIBLE) {
                false
            } else super.onScroll(e1, e2, distanceX, distanceY)
        }
    }
}
