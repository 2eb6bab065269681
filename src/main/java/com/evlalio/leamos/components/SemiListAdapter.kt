/*
 * Shows each collection as a card a little smaller than its parent, with a colored header, an item
 * list fetched from the collection service and a related-books section added after a
 * recommendation request. onCreateViewHolder sizes the card on its first layout and attaches the
 * share, close and scroll listeners once per holder. onBindViewHolder fills the header and starts
 * the network load inside the holder. Scrolling the inner NestedScrollView down enlarges the card
 * and sets blockScroll on a SemiLayoutManager, and returning to the top undoes both. Each holder
 * remembers its latest books call, so responses from earlier binds are dropped.
 */
package com.evlalio.leamos.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.evlalio.leamos.R
import com.evlalio.leamos.home.components.CollectionService
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.CollectionNewHome
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.NewHomeItemListImage
import com.evlalio.leamos.home.core.models.VideoItem
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Recommendation
import com.evlalio.leamos.models.User
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.SessionManager

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The close button invokes singleActionHandler only when it is non-null; with null, tapping close
 * does nothing.
 */
class SemiListAdapter(val ctx: Context, private val mDataset: ArrayList<NewHomeItemListImage>, val singleActionHandler: (() -> Unit)?) :
        RecyclerView.Adapter<SemiListAdapter.ViewHolder>() {
    /**
     * Ten dp converted to pixels for the current screen, used as the header's corner radius.
     */
    private val round = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            10f, ctx.resources.displayMetrics)

    /**
     * Eight dp in pixels; it both shortens the resting card's height and offsets the card
     * vertically, e.g. 16 px at density 2.
     */
    private val translateY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            8f, ctx.resources.displayMetrics)

    /**
     * Reads the holder's current adapter position at click time rather than the bound position, so
     * a holder that has been removed or moved past the end yields null instead of a stale or
     * out-of-range item.
     */
    private fun getCollection(holder: SemiListAdapter.ViewHolder): NewHomeItemListImage? {
        val position = holder.adapterPosition
        if(position == RecyclerView.NO_POSITION || position >= mDataset.size) return null

        return mDataset[position]
    }

    /**
     * Runs once per holder, and every listener reads the holder's state when it fires, so the
     * listeners stay valid across rebinds.
     */
    private fun setupEventsOn(holder: SemiListAdapter.ViewHolder, parent: ViewGroup){

        holder.shareBtn.setOnClickListener {
            this@SemiListAdapter.getCollection(holder)?.let { collection ->
                NavigationUtils.shareCollection(ctx, collection.title, collection.id.toInt())
            }
        }

        holder.closeBtn.setOnClickListener {
            singleActionHandler?.let { handler ->
                handler()
            }
        }

        holder.mainScroller.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if(scrollY <= 0){
                // At the top of the scroll the card returns to its resting size: 90% of parent
                // width and parent height minus translateY, e.g. a 1000x2000 parent with
                // translateY 16 gives 900x1984. This branch runs on every event that reaches the
                // top, zoomed or not.
                val view = holder.view
                val manager = (parent as? RecyclerView)?.layoutManager as? SemiLayoutManager
                manager?.blockScroll = false

                view.layoutParams = view.layoutParams.apply {
                    width = (parent.width * 0.90).toInt()
                    height = (parent.height - translateY).toInt()
                }

                // A tiny horizontal nudge: 0.5 px for a 1000 px wide parent.
                view.translationX = parent.width * 0.0005f
                view.translationY = translateY

                holder.zoomEnabled = false

                view.animate()
                return@OnScrollChangeListener
            }

            // Zoom applies once scrollY reaches 50 and the card is not already zoomed. It uses
            // 102.5% width (1025 for 1000) and parent height plus translateY (2016), shifted left
            // 5% (-50) and up by translateY. Offsets from 1 to 49 change nothing.
            if(scrollY >= 50 && !holder.zoomEnabled) {
                val view = holder.view
                view.layoutParams = view.layoutParams.apply {
                    width = (parent.width * 1.025f).toInt()
                    height = parent.height + translateY.toInt()
                }

                val manager = (parent as? RecyclerView)?.layoutManager as? SemiLayoutManager
                manager?.blockScroll = true

                view.translationX = parent.width * -0.05f
                view.translationY = (-1 * translateY)

                holder.zoomEnabled = true
                view.animate()
                return@OnScrollChangeListener
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(ctx).inflate(R.layout.adapter_semi_collection_list, parent, false)
        val vh = ViewHolder(item)
        // The parent's size is only reliable once layout has run, so the resting size is set here;
        // it matches the size the scroll listener restores at the top.
        vh.view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                vh.view.layoutParams = vh.view.layoutParams.apply {
                    width = (parent.width * 0.90).toInt()
                    height = (parent.height - translateY).toInt()
                }
                vh.view.translationY = translateY
                // Sizing is only needed on the first layout pass
                vh.view.removeOnLayoutChangeListener(this)
            }
        })

        setupEventsOn(vh, parent)
        return vh
    }

    override fun getItemCount() = this.mDataset.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = mDataset[position]

        // A recycled holder may still be scrolled from a previous item; resetting keeps each bound
        // card starting at its top.
        holder.mainScroller.scrollTo(0,0)
        showHeader(holder, item)

        // Kids mode swaps the icons and card background; no resources are set here when it is off.
        if(SessionManager.shared.isKidsMode){
            holder.shareBtn.setImageResource(R.drawable.icon_share_kids)
            holder.closeBtn.setImageResource(R.drawable.xclose_kids)
            holder.itemView.setBackgroundResource(R.drawable.rounded_top_leamos_background_kids)
        }

        // The collection id, as a string, is the endpoint passed to the collection service.
        holder.loadBooksFromJSON(item.id.toString())
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view){
        val closeBtn = view.findViewById<ImageButton>(R.id.closeCollectionBtn)
        val shareBtn = view.findViewById<ImageButton>(R.id.collectionShareBtn)
        val header = view.findViewById<ConstraintLayout>(R.id.collectionHeader)
        val titleLbl = view.findViewById<TextView>(R.id.collectionTitle)
        val image = view.findViewById<ImageView>(R.id.collectionImage)
        val recyclerView = view.findViewById<RecyclerView>(R.id.booksListRecycler)
        val descriptionLbl = view.findViewById<TextView>(R.id.collectionDescription)
        val mainScroller = view.findViewById<NestedScrollView>(R.id.mainListScroller)
        val mainCollectionBody = view.findViewById<LinearLayout>(R.id.mainCollectionBody)
        /**
         * Tracks whether the enlarged layout is applied, so the zoom branch runs only once per
         * scroll-down.
         */
        var zoomEnabled = false
        /**
         * The most recent items request; later callbacks compare against it by identity to tell
         * whether they are stale.
         */
        var booksCall: Call<CollectionNewHome>? = null
        /**
         * The related-books view currently added to the body, kept so it can be removed before a
         * new one is added.
         */
        var relatedSection: View? = null

        /**
         * Cancels any earlier request and removes the previous related section before enqueuing,
         * so a rebound holder never shows the former collection's extras.
         */
        fun loadBooksFromJSON(endpoint: String) {

            var collectionsMain: CollectionNewHome?
            val retrofitCollections = RetrofitClient()
                    .retrofitCollections
            val collections = retrofitCollections.create(CollectionService::class.java)

            val arrayCall = collections.getItemsFromCollection(endpoint)
            booksCall?.cancel()
            booksCall = arrayCall
            relatedSection?.let { (it.parent as? ViewGroup)?.removeView(it) }
            relatedSection = null

            arrayCall.enqueue(object : Callback<CollectionNewHome> {
                override fun onResponse(call: Call<CollectionNewHome>, response: Response<CollectionNewHome>) {
                    // A response from a call replaced by a newer bind is ignored.
                    if (arrayCall !== booksCall) return
                    collectionsMain = response.body()
                    if (collectionsMain == null) return

                    val items = collectionsMain!!.items ?: return

                    if (items.size > 0) {
                        recyclerView.setHasFixedSize(true)
                        // favsFor gives one flag per item in the same order, which the inner
                        // adapter receives together with the items.
                        recyclerView.adapter = SectionVerticalAdapter(recyclerView.context, items, favsFor(items))

                        if(view.findViewById<LinearLayout>(R.id.mainCollectionBody) != null) {
                            // The first item seeds the recommendation request for the related
                            // section.
                            createRecommendationInTheEnd(Book(items[0]))
                        }
                    }
                }



                override fun onFailure(call: Call<CollectionNewHome>, t: Throwable) {
                    // Cancelling a Retrofit call also reports through onFailure; the toast is
                    // shown only for real failures.
                    if(!arrayCall.isCanceled) {
                        Toast.makeText(ctx, "There was an issue in collection decode ...", Toast.LENGTH_LONG).show()
                    }
                }
            })
        }

        /**
         * Every slot starts false and video items stay false; other items are cast to
         * AudioOrBookItem and compared by isbn with each favourite. Items [video, isbn A, isbn B]
         * with favourites {B} give [false, false, true].
         */
        fun favsFor(books: ArrayList<NewHomeItem>): ArrayList<Boolean> {
            val list = ArrayList<Boolean>(books.count()).apply { repeat(books.count()) {this.add(false)} }

            for((i, item) in books.withIndex()){
                if(item is VideoItem){
                    continue
                }
                User.getFavourites().forEach { book ->
                    if ((item as AudioOrBookItem).isbn == book.isbn) {
                        list[i] = true
                        return@forEach
                    }
                }
            }
            return list
        }

        /**
         * Captures the owning books call first; if the holder starts another load before this
         * response arrives, the response is discarded.
         */
        fun createRecommendationInTheEnd(book: Book){
            var booksLoaded = ArrayList<com.evlalio.leamos.home.core.models.Book>()

            val owner = booksCall
            // A null call from loadRecommendations means no related section is added.
            val call = Recommendation.loadRecommendations(book) ?: return
            call.enqueue(object: Callback<JsonElement>{
                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    if (owner !== booksCall) return
                    try {
                        // The Gson body is serialized back to text and parsed with org.json along
                        // recommendations, categories, books; any missing level throws
                        // JSONException, which is caught, and no section is added.
                        val jsonString = Gson().toJson(response.body())
                        val jsonBo =
                                JSONObject(jsonString).getJSONObject("recommendations")
                                .getJSONObject("categories")
                                .getJSONArray("books")
                        for (i in 0 until jsonBo.length()) {
                            val book = Book(jsonBo.getJSONObject(i))
                            booksLoaded.add(com.evlalio.leamos.home.core.models.Book(book))
                        }

                        var section = SectionCollectionsForList(ctx, ctx.resources.getString(R.string.tv_related_with), booksLoaded)
                        section.hideMoreButton()
                        // Removing the previous section before adding keeps at most one related
                        // section in the body.
                        val mainCollectionBody = view.findViewById<LinearLayout>(R.id.mainCollectionBody) ?: return
                        relatedSection?.let { mainCollectionBody.removeView(it) }
                        mainCollectionBody.addView(section as View)
                        relatedSection = section

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // Failures are silent here; the card simply has no related section.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {

                }
            })
        }
    }

    /**
     * The header image loads only for a non-empty URL that does not end in "/null". Otherwise
     * Glide clear cancels any pending load and drops an image left from a recycled binding.
     */
    private fun showHeader(holder: ViewHolder, collection: NewHomeItemListImage){


        if(collection.header.isNotEmpty() && !collection.header.endsWith("/null")){
            GlideApp.with(ctx).load(collection.header).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.image)

            holder.image.visibility = View.VISIBLE

        } else {
            GlideApp.with(ctx).clear(holder.image)
            holder.image.visibility = View.GONE
        }

        // An unparsable font color falls back to opaque black.
        val fontColor = try {
            Color.parseColor(collection.fontColor)
        } catch (ex: Exception){
            Color.parseColor("#000000")
        }

        // An unparsable background color falls back to fully transparent, since #00FFFFFF has zero
        // alpha.
        val background = try {
            Color.parseColor(collection.background)
        } catch (ex: Exception){
            Color.parseColor("#00FFFFFF")
        }

        holder.titleLbl.text = collection.title
        holder.titleLbl.setTextColor(fontColor)

        val backgroundVar = GradientDrawable()
        backgroundVar.setColor(background) // Changes this drawable to use a single color instead of a gradient
        backgroundVar.cornerRadius = round
        holder.header.background = backgroundVar


        // A null or empty description hides the label entirely instead of leaving blank space.
        if(!collection.description.isNullOrEmpty()) {
            holder.descriptionLbl.visibility = View.VISIBLE
            holder.descriptionLbl.text = collection.description
        } else {
            holder.descriptionLbl.visibility = View.GONE
        }

    }
}
