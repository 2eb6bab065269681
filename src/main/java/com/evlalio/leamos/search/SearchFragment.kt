/*
 * Implements the search screen: a grid of genres, a live list of title suggestions and a shortcut
 * to the last query, all built in onStart. Typing is debounced through the shared handle, then
 * turned into a title/review/author query by buildFilterQuery and sent to the presenter. The
 * presenter calls back into showSearchBooks, or into showMoreBooks when the endless scroll
 * listener asks for the next page. A confirmed query is saved to shared preferences, reported and
 * opened in SearchResultFragment. Genres arrive through EventBus as GenresLoadedEvent while the
 * fragment is registered between onStart and onStop.
 */
package com.evlalio.leamos.search

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.GenresBooksLoadedEvent
import com.evlalio.leamos.events.events.GenresLoadedEvent
import com.evlalio.leamos.events.interfaces.GenreListener
import com.evlalio.leamos.models.Aggregations
import com.evlalio.leamos.models.Genre
import com.evlalio.leamos.models.hits.Hits
import com.evlalio.leamos.recyclerview.EndlessRecyclerOnScrollListener
import com.evlalio.leamos.search.adapter.SearchGenreAdapter
import com.evlalio.leamos.search.adapter.SearchItemAdapter
import com.evlalio.leamos.search.core.factory.SearchFactory
import com.evlalio.leamos.search.core.interfaces.SearchContract
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.addFragment
import de.greenrobot.event.EventBus

class SearchFragment : Fragment(), GenreListener, SearchContract.View {

  /**
   * Created anew on each onStart, so it must not be used before the first onStart.
   */
  internal lateinit var presenter: SearchContract.Presenter

  private var numColumns = 2
  /**
   * Holds the current search text read by buildFilterQuery; the fragment argument sets it first,
   * and each debounced keystroke replaces it.
   */
  private var mTextToSearch: String? = null
  /**
   * Shared by the debounce and clear-button callbacks; onDestroyView empties it.
   */
  internal val handle = Handler()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val v = inflater.inflate(R.layout.fragment_search, container, false)
    mTextToSearch = arguments?.getString("{QUERY}")

    return v
  }

  /**
   * Fits as many genre columns of columnSize dp as the list width allows, with at least one, then
   * spreads the leftover width over 2n-1 gaps. With density 2.0, size is 316 px; a 1080 px width
   * gives floor(3.41) = 3 columns, 5 gaps and a 132 px remainder, so the offset is 26 px.
   */
  private fun calculateSize() {
    val size = convertDPToPixels()
    var mNoOfColumns = Math.floor((requireView().findViewById<RecyclerView>(R.id.genresList).width / size).toDouble()).toInt().coerceAtLeast(1)
    (requireView().findViewById<RecyclerView>(R.id.genresList).layoutManager as GridLayoutManager).spanCount =
        mNoOfColumns

    var divisions = (mNoOfColumns * 2 - 1);

    (requireView().findViewById<RecyclerView>(R.id.genresList)
        .layoutManager as GridLayoutManager).offsetChildrenHorizontal(
        ((requireView().findViewById<RecyclerView>(R.id.genresList).width - size * mNoOfColumns).coerceAtLeast(0f) / divisions).toInt()
    )
  }

  /**
   * Converts columnSize from dp to pixels using the display density.
   */
  private fun convertDPToPixels() =
      DisplayMetrics().also {
        requireActivity().windowManager.defaultDisplay.getMetrics(it)
      }.density * columnSize

  override fun onStart() {
    super.onStart()

    // Registration and genre loading share one try block, so a throw from register also skips
    // loadGenres.
    try {
      EventBus.getDefault().register(this)

      Genre.loadGenres(activity as Activity?)
    } catch (e: Exception) {
    }

    presenter = SearchFactory.createSearchPresenter(this)

    context?.let {
      val sharedPreferences = it.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE)
      val lastQueried = sharedPreferences.getString("last_searched", "")

      // A missing or empty stored query hides the whole last-searched section.
      if(lastQueried == "") {
        this.view?.findViewById<LinearLayout>(R.id.lastSearchedSection)?.visibility = View.GONE
      } else {
        this.view?.findViewById<TextView>(R.id.lastSearchedBtn)?.text = lastQueried
      }

      val mImageSearch = requireView().findViewById<ImageView>(R.id.cleanSearchBtn)
      mImageSearch.visibility = View.INVISIBLE
    }

    // Width is still zero before the first layout pass, so sizing waits for onGlobalLayout and
    // then removes the listener so it runs once. The GridLayoutManager cast in calculateSize
    // relies on the next block having set the layout manager by then.
    requireView().findViewById<RecyclerView>(R.id.genresList).also {
      val viewTreeObserver = it.viewTreeObserver
      viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          calculateSize()

          requireView().findViewById<RecyclerView>(R.id.genresList).viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
      })
    }

    requireView().findViewById<RecyclerView>(R.id.genresList).also {
      it.setHasFixedSize(true)

      it.layoutManager = GridLayoutManager(it.context, numColumns)
      it.adapter = SearchGenreAdapter(it.context, ArrayList())
    }

    requireView().findViewById<RecyclerView>(R.id.titlesList).also {
      it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
      it.adapter = SearchItemAdapter(it.context, mutableListOf()) {
        searchForString(it)
      }

      // Clearing first stops listeners from stacking when onStart runs again.
      it.clearOnScrollListeners()
      it.addOnScrollListener(initializeScrollListener())
    }

    requireView().findViewById<ImageView>(R.id.cleanSearchBtn).also { mImageSearch ->
      mImageSearch.setOnClickListener {
        requireView().findViewById<EditText>(R.id.textToSearch).setText("");
      }
    }

    // Opens results for the text on the button, without writing the preference again.
    requireView().findViewById<TextView>(R.id.lastSearchedBtn).also { mButtonSearch ->
      mButtonSearch.setOnClickListener {
        val queryToSearch = requireView().findViewById<TextView>(R.id.lastSearchedBtn).text.toString()
        val params = Bundle()
        params.putString("Palabra", queryToSearch)
        EventsManager.reportEvent("Busc\u00f3 por Palabra", params)
        activity?.let {
          it.addFragment(SearchResultFragment.newInstance(queryToSearch), R.id.content_frame, true)
        }
      }
    }

    initializeSearchComponent()
  }

  override fun onStop() {
    // The check matters because registration in onStart can fail inside its try block.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this)
    }

    super.onStop()
  }

  override fun onDestroyView() {
    // Pending debounce runnables call requireView, so they must be dropped before the view goes
    // away.
    handle.removeCallbacksAndMessages(null)
    super.onDestroyView()
  }

  /**
   * Saves the query as the last search, hides the suggestion overlay, reports the event, then adds
   * SearchResultFragment into content_frame.
   */
  private fun searchForString(it: String) {
    val sharedPreferences = activity?.getSharedPreferences("com.evlalio.lemos.SHARED_PREFERENCES", Context.MODE_PRIVATE)
    sharedPreferences?.edit()?.putString("last_searched", it)?.apply()

    requireView().findViewById<FrameLayout>(R.id.titlesSection).visibility = View.GONE

    val params = Bundle()
    params.putString("Palabra", it)
    EventsManager.reportEvent("Busc\u00f3 por Palabra", params)

    activity?.let { activity ->
      activity.addFragment(SearchResultFragment.newInstance(it), R.id.content_frame, true)
    }
  }

  private fun initializeSearchComponent() {
      requireView().findViewById<EditText>(R.id.textToSearch)?.setOnEditorActionListener { textView, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
          if (textView.text.length > 3) {
            searchForString(textView.text.toString())
          }
        }

        false
      }

    requireView().findViewById<EditText>(R.id.textToSearch)?.addTextChangedListener(object : TextWatcher {
      // Runs after onTextChanged has already cleared the handle, so this visibility update
      // survives and only the query runnable is debounced.
      override fun afterTextChanged(editable: Editable) {
        handle.postDelayed({
          requireView().findViewById<ImageView>(R.id.cleanSearchBtn).visibility =
            if (editable.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        }, 350)
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Debounce: only query once typing has paused for 350 ms
        handle.removeCallbacksAndMessages(null)

        handle.postDelayed({
          if (s != null && s.length > 3) {
            // Uses the same more-than-three rule as the editor action.
            val lastSearched = requireView().findViewById<LinearLayout>(R.id.lastSearchedSection)
            lastSearched.visibility = View.GONE
            mTextToSearch = s.toString()
            presenter.getBooks(buildFilterQuery())
          } else {
            requireView().findViewById<FrameLayout>(R.id.titlesSection).visibility = View.GONE
          }

        }, 350)
      }
    })
  }

  override fun showSearchBooks(list: MutableList<Hits>) {
    // Stops when the view has no titles section.
    requireView().findViewById<FrameLayout>(R.id.titlesSection) ?: return

    // An empty result hides the overlay rather than showing an empty list.
    if (list.size == 0) {
      requireView().findViewById<FrameLayout>(R.id.titlesSection).visibility = View.GONE
      return
    }

    requireView().findViewById<FrameLayout>(R.id.titlesSection).visibility = View.VISIBLE
    // Raising the overlay and then the input and clear button keeps both above the suggestions.
    requireView().findViewById<FrameLayout>(R.id.titlesSection).bringToFront()
    requireView().findViewById<EditText>(R.id.textToSearch).bringToFront()
    requireView().findViewById<ImageView>(R.id.cleanSearchBtn).bringToFront()

    requireView().findViewById<RecyclerView>(R.id.titlesList).also {
      // Each result set replaces the adapter; a tap hides the keyboard before opening results.
      it.adapter = SearchItemAdapter(it.context, list) {
        val inputMethodManager : InputMethodManager? =
          activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

        inputMethodManager?.hideSoftInputFromWindow(
          requireView().findViewById<EditText>(R.id.textToSearch).windowToken, 0
        )

        searchForString(it)
      }

      it.adapter?.notifyDataSetChanged()
    }
  }

  override fun showMoreBooks(list: MutableList<Hits>) {
    requireView().findViewById<FrameLayout>(R.id.titlesSection) ?: return

    (requireView().findViewById<RecyclerView>(R.id.titlesList).adapter as? SearchItemAdapter)?.apply {
      dataSet?.addAll(list)
    }

    requireView().findViewById<RecyclerView>(R.id.titlesList).adapter?.notifyDataSetChanged()
  }

  private fun initializeScrollListener(): EndlessRecyclerOnScrollListener {
    return object : EndlessRecyclerOnScrollListener() {
      override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
        // The item count so far is passed as the offset, and the query is rebuilt from the current
        // mTextToSearch.
        presenter.getMoreBooks(buildFilterQuery(), totalItemsCount)
      }
    }
  }


  internal fun buildFilterQuery(): String {
    // The text is inserted as it stands into all three clauses: "gato" gives "(title:gato) OR
    // (review:gato) OR (author:gato) ".
    val filterQuery = "(title:$mTextToSearch) OR (review:$mTextToSearch) OR (author:$mTextToSearch) "

    return filterQuery
  }

  companion object {
    /**
     * Target genre cell width in dp, scaled by convertDPToPixels.
     */
    private val columnSize = 158
  }

  override fun onEvent(event: GenresLoadedEvent) {
    // Wraps each loaded genre in the search module's Genre model; a null list yields an empty
    // adapter.
    event
        .genres
        ?.map { genre ->
          com.evlalio.leamos.search.core.models.Genre(genre)
        }
        .orEmpty()
        .apply {
          // The adapter is swapped on the UI thread because the event thread is not set by this
          // code.
          requireActivity().runOnUiThread {
            requireView().findViewById<RecyclerView>(R.id.genresList).also {
              it.adapter = SearchGenreAdapter(activity as FragmentActivity, ArrayList(this))
              it.adapter?.notifyDataSetChanged()
            }
          }
        }
  }

  /**
   * Genre book results are received but ignored here.
   */
  override fun onEvent(event: GenresBooksLoadedEvent) {
  }

  /**
   * Filter callbacks from the contract do nothing on this screen.
   */
  override fun obtainFilter(aggregations: Aggregations) {
  }

  override fun enableFilters() {
  }
}
