/*
 * Holds one "my books" section row: a horizontal book list with four tab buttons (continue,
 * finished, favourites, highlights), where each tab swaps in a new adapter over a different data
 * set. setMyBooksDetails must be called first. It stores the books, labels the continue button for
 * audio or text, wires the tab listeners and installs the first adapter. Each tab click marks its
 * button selected, restyles the empty-state panel and replaces the adapter. The same dataObserver
 * moves to each new adapter, so a removal that empties the list switches to the empty panel.
 */
package com.evlalio.leamos.home.components

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.components.menus.FinishedMenu
import com.evlalio.leamos.components.menus.HighlightMenu
import com.evlalio.leamos.components.menus.MenuBase
import com.evlalio.leamos.components.menus.ReadingMenu
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.User

/**
 * Contains the state of the
 * Section view in the recycler view item
 */
class MyBooksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Assigned only in setMyBooksDetails before any listener is attached, so the tab listeners and
     * getHighlights can read it.
     */
    private lateinit var books: List<Book>
    /**
     * Read once by loadButtonsInfo during setMyBooksDetails, and again by the finished and
     * favourites filters each time those tabs are clicked, so it should be set before
     * setMyBooksDetails.
     */
    var isAudio: Boolean = false
    /**
     * The tab currently shown as selected; null until the first click, so no tab starts
     * highlighted.
     */
    private var previousButton : Button? = null
    private val sectionContentMyebooks: RecyclerView = itemView.findViewById(R.id.section_content_myebooks)
    /**
     * Lateinit because it is first built in setMyBooksDetails; the observer checks isInitialized
     * before reading it.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>
    private val continueButton = itemView.findViewById<Button>(R.id.readingButton)
    private val finishedButton = itemView.findViewById<Button>(R.id.finishedButton)
    private val favouriteButton = itemView.findViewById<Button>(R.id.favsButton)
    private val highlightsButton = itemView.findViewById<Button>(R.id.highlightsButton)
    private val noBooksImage = itemView.findViewById<ImageView>(R.id.no_books_image)
    private val contentEmpty = itemView.findViewById<RelativeLayout>(R.id.section_content_empty)
    private val emptyText = itemView.findViewById<TextView>(R.id.no_books_text)

    /**
     * The layout manager is set once here; later adapters reuse it and keep the horizontal
     * scrolling.
     */
    init{
        sectionContentMyebooks.setHasFixedSize(true)
        sectionContentMyebooks.layoutManager =
                LinearLayoutManager(
                    sectionContentMyebooks.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
    }

    fun setMyBooksDetails(
        books : ArrayList<Book>,
    ) {

        this.books = books
        loadButtonsInfo()
        setupButtons()

        // The first list uses SectionMyBooksKidsAdapter with the reading menu, while every tab
        // click later uses SectionMyBooksAdapter.
        adapter = SectionMyBooksKidsAdapter(
            sectionContentMyebooks.context,
            books,
            ReadingMenu())
        sectionContentMyebooks.adapter = adapter
        noItems(books.isEmpty())
        // Registered after noItems, so only later removals can switch to the empty panel.
        adapter.registerAdapterDataObserver(dataObserver)
    }

    /**
     * Bounds are set by hand because setCompoundDrawables draws with the drawable's existing
     * bounds, e.g. a square of icon_small pixels. SRC_IN tints the icon's opaque pixels white.
     */
    private fun changeIconAtLoadTime(button: Button, icon: Int) {
        val context = button.context
        val size = context.resources.getDimensionPixelSize(R.dimen.icon_small)
        val drawable = ResourcesCompat.getDrawable(button.resources, icon, null)
        drawable?.setBounds(0, 0, size, size)
        drawable?.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.white
                ), PorterDuff.Mode.SRC_IN
            )
        button.setCompoundDrawables(drawable, null, null, null)
    }

    /**
     * Audio sections get the headphones label and icon and a disabled highlights tab. Text
     * sections get the glasses icon and an enabled highlights tab.
     */
    private fun loadButtonsInfo() {
        if (isAudio) {
            continueButton?.apply {
                text = continueButton.resources.getText(R.string.discover_option_continue_listen)
                changeIconAtLoadTime(this, R.drawable.ic_headphones)
            }
            highlightsButton?.isEnabled = false
        } else {
            continueButton?.apply {
                text = continueButton.resources.getText(R.string.discover_option_continue_read)
                changeIconAtLoadTime(this, R.drawable.ic_glasses)
            }
            highlightsButton?.isEnabled = true
        }
    }

    private fun setupButtons() {

        continueButton?.setOnClickListener {
            updateSelectedButton(it as Button)
            setupContentEmpty(
                R.drawable.ic_no_books,
                "Empezá una nueva historia",
                248.0f,
                -36.0f
            )
            // Shows every stored book without an audio filter, copied into a new ArrayList.
            setupAdapter(ArrayList(books), SectionMyBooksAdapter.Type.MyBOOKS, ReadingMenu())
        }

        finishedButton?.setOnClickListener {
            updateSelectedButton(it as Button)
            setupContentEmpty(
                R.drawable.ic_no_finished,
                "Superate día a día y encontrá acá todo lo que terminaste",
                248.0f,
                0.0f
            )
            setupAdapter(
                ArrayList(
                    User.finished.filter {
                        // isAudio is read when the tab is clicked, not when the listener is
                        // attached.
                        it.isAudiobook == isAudio
                    }
                ),
                SectionMyBooksAdapter.Type.FINISHED,
                FinishedMenu()
            )
        }

        favouriteButton?.setOnClickListener {
            updateSelectedButton(it as Button)
            setupContentEmpty(
                R.drawable.ic_no_favs,
                "Guardá los libros que más te inspiran y leelos cuando quieras",
                248.0f,
                0.0f
            )
            // Favourites come in the reverse of their stored order, filtered to this section's
            // media type, with no item menu (null).
            setupAdapter(
                ArrayList(
                    User.favsMetadata.reversed()
                        .filter {
                            it.isAudiobook == isAudio
                        }
                ),
                SectionMyBooksAdapter.Type.FAVS
            )
        }

        highlightsButton?.setOnClickListener {
            updateSelectedButton(it as Button)
            setupContentEmpty(
                R.drawable.ic_no_notes_highlights,
                "Cuando hagas tus primeras notas y resaltados los vas a ver acá",
                192.0f,
                -56.0f
            )
            setupAdapter(
                ArrayList(
                    getHighlights().take(20)
                ),
                SectionMyBooksAdapter.Type.NOTES,
                HighlightMenu()
            )
        }
    }

    /**
     * Detaches the observer from the outgoing adapter before replacing it, so that adapter's
     * removals no longer toggle this row. The empty state is set from the new list before the
     * observer is reattached.
     */
    private fun setupAdapter(
        list: ArrayList<*>,
        type: SectionMyBooksAdapter.Type,
        menu: MenuBase? = null
    ) {
        sectionContentMyebooks.adapter?.unregisterAdapterDataObserver(dataObserver)
        adapter = SectionMyBooksAdapter(
            sectionContentMyebooks.context,
            list,
            type,
            menu
        )
        sectionContentMyebooks.adapter = adapter
        noItems(list.isEmpty())
        sectionContentMyebooks.adapter?.registerAdapterDataObserver(dataObserver)
    }

    /**
     * Converts dp to pixels with the device density. For example, at density 2.0 a height of 248
     * becomes 496 px and a translation of -36 becomes -72 px.
     */
    private fun setupContentEmpty(
        image: Int,
        text: String,
        layoutHeight: Float,
        translation: Float
    ) {
        contentEmpty?.layoutParams?.height =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                layoutHeight,
                itemView.context?.resources?.displayMetrics
            ).toInt()
        noBooksImage?.setImageResource(image)
        emptyText?.translationY = TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                translation,
                itemView.context?.resources?.displayMetrics
            )
        emptyText?.text = text

        // Changing layoutParams.height alone does not trigger a new layout pass, so one is
        // requested here.
        contentEmpty?.requestLayout()
    }

    /**
     * Highlight.getHighlightsForBook is called for each stored book, and the results are appended
     * in book order.
     */
    private fun getHighlights(): ArrayList<Highlight> {
        val highlights = arrayListOf<Highlight>()
        books.forEach { book ->
            highlights.addAll(Highlight.getHighlightsForBook(book))
        }
        return highlights
    }

    /**
     * Exactly one of the empty panel and the list is visible; GONE also frees the list's layout
     * space.
     */
    private fun noItems(empty: Boolean) {
        if (empty) {
            contentEmpty?.visibility = View.VISIBLE
            sectionContentMyebooks.visibility = View.GONE
        } else {
            contentEmpty?.visibility = View.GONE
            sectionContentMyebooks.visibility = View.VISIBLE
        }
    }

    /**
     * Reacts only to removals. For example, removing the last item leaves itemCount 0 and shows
     * the empty panel. Insertions never hide the panel again, which only happens through noItems
     * in setupAdapter or setMyBooksDetails.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            if (this@MyBooksViewHolder::adapter.isInitialized && adapter.itemCount == 0) {
                noItems(true)
            }
        }
    }

    private fun updateSelectedButton(btn: Button) {

        // ponemos el anterior como cerrado
        previousButton?.apply {
            if (this == btn) {
                // This return leaves updateSelectedButton itself, because apply is inline, so
                // styling is skipped. The click listener still goes on to rebuild the empty panel
                // and the adapter.
                return
            }

            isSelected = false
            // Index 0 is the left compound drawable, the one changeIconAtLoadTime sets. The safe
            // call skips buttons that have no left icon.
            compoundDrawables[0]?.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.leamos_default
                    ), PorterDuff.Mode.SRC_IN
                )
            setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.leamos_default
                )
            )
        }

        // marcamos el nuevo como seleccionado
        previousButton = btn
        // Selected tabs get a white icon and text, and the previous tab goes back to
        // leamos_default.
        btn.apply {
            isSelected = true
            compoundDrawables[0]?.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.white
                    ), PorterDuff.Mode.SRC_IN
                )
            setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.white
                )
            )
        }
    }
}
