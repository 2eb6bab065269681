/*
 * Shows an audiobook's chapters with its cover, title, current-chapter label and a play/pause
 * button, and moves playback to a tapped chapter. The chapters arrive as Gson JSON in the fragment
 * arguments. onStart binds to AudioService, polls on the main looper until the connection arrives,
 * then subscribes to its playback events; it also calls loadUI, which sets mBook and
 * mChapterAdjust before onResume reads them. onStop reports the play state as a fragment result,
 * cancels polling, the subscription and the binding, then navigates back.
 */
package com.evlalio.leamos.audiobook.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.AudioService
import com.evlalio.leamos.audiobook.adapters.ChapterItemAdapter
import com.evlalio.leamos.audiobook.models.Audiobook
import com.evlalio.leamos.audiobook.models.Chapter
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.removeFragment
import io.audioengine.mobile.PlaybackEvent
import java.util.ArrayList
import rx.Observer
import rx.Subscription

/**
 * Acts as the rx Observer for the service's playback events, keeping the play icon and chapter
 * label in step with playback.
 */
class AudioChaptersFragment : Fragment(), Observer<PlaybackEvent> {
    private lateinit var mBook : Book
    private var mSubscription: Subscription? = null
    lateinit var mChapters : ArrayList<Chapter>
    lateinit var mAudioService: AudioService
    private var mBound: Boolean = false
    /**
     * Records that bindService was called, so onStop unbinds only after a bind; mBound becomes
     * true only once the connection callback has run.
     */
    private var mBindRequested: Boolean = false
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Negative of the first chapter's number, so a chapter number plus this value gives its list
     * index; chapters numbered from 1 give -1, so chapter "3" maps to index 2.
     */
    private var mChapterAdjust: Int = 0

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The binder must be an AudioService.AudioBinder, or this cast throws.
            mAudioService = (service as AudioService.AudioBinder).getService()
            mBound = true
        }
        override fun onServiceDisconnected(arg0: ComponentName?) {
            mBound = false
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(audiobook: Audiobook) = AudioChaptersFragment().apply {
            arguments = Bundle().apply{
                // Serialized so the audiobook fits in the Bundle; onCreate reads it back under the
                // same "audiobook" key.
                putString("audiobook", Gson().toJson(audiobook).toString())
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val audiobook = it.getString("audiobook")
            audiobook?.let{
                // Only the chapter list is kept; without the argument mChapters stays
                // uninitialized.
                mChapters = Gson().fromJson(audiobook, Audiobook::class.java).chapters
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audio_chapters, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no chapter data the screen cannot be built, so the fragment removes itself.
        if (!this::mChapters.isInitialized) {
            activity?.let {
                it.removeFragment(this)
            }
        }
    }

    override fun onStop() {
        if (this::mAudioService.isInitialized) {
            // Skipped when the service never connected, since mAudioService would still be
            // uninitialized.
            setFragmentResult("statusChangedTo", bundleOf("playing" to mAudioService.isPlaying()))
        }
        // Cancels the pending bind-polling runnable so it cannot touch views after the stop.
        mHandler.removeCallbacksAndMessages(null)
        mSubscription?.unsubscribe()
        if (mBindRequested) {
            activity?.unbindService(mConnection)
            mBindRequested = false
            mBound = false
        }
        // Every stop also triggers back navigation, so the screen is dismissed whenever it stops.
        activity?.onBackPressed()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        activity?.bindService(
            Intent(context, AudioService::class.java),
            mConnection, Context.BIND_AUTO_CREATE
        )
        mBindRequested = true
        // Retry until the service is bound, then subscribe to its playback events
        mHandler.post(object : Runnable {
            override fun run() {
                if (mBound && this@AudioChaptersFragment::mAudioService.isInitialized) {
                    mSubscription = mAudioService.getEvents()?.subscribe(this@AudioChaptersFragment)
                    setPlayIcon()
                } else {
                    // Polls every 20 ms with no limit on attempts.
                    mHandler.postDelayed(this, 20)
                }
            }
        })
        // Runs without waiting for the service, because it reads only the current book from User
        // and mChapters.
        loadUI()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener{
            activity?.let {
                it.removeFragment(this)
            }
        }

        requireView().findViewById<ImageView>(R.id.playBtn).setOnClickListener{
            if (this::mAudioService.isInitialized) {
                mAudioService.switchStatus()
            }
        }

        // list
        val chapterList: RecyclerView = requireView().findViewById(R.id.chapterList)
        chapterList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // mBook.chapter must be a numeric string whose adjusted index lies inside mChapters; with
        // no chapter set, index 0 is used. This variable tracks the last chapter reached by a tap.
        var currentChapter = mChapters[if (mBook.chapter != null) (Integer.parseInt(mBook.chapter!!) + mChapterAdjust) else mChapterAdjust + 0]
        chapterList.adapter = ChapterItemAdapter(requireContext(), mChapters) { position ->
            if (!this::mAudioService.isInitialized) { return@ChapterItemAdapter }

            val lastChapterTapped = currentChapter
            val lastIndex = mChapters.indexOf(lastChapterTapped)
            // Tapping the current chapter does nothing.
            if (lastIndex == position) {
                return@ChapterItemAdapter
            }

            // ff if necessary
            if (position > lastIndex) {
                val diff = position - lastIndex
                // Steps one chapter per call, so moving from index 2 to 5 calls playNextChapter
                // three times; a null result stops early and leaves currentChapter, the label and
                // the stored book unchanged.
                for (x in 1..diff) { if (mAudioService.playNextChapter() == null) return@ChapterItemAdapter }
            }

            // rw if necessary
            if (position < lastIndex) {
                val diff = lastIndex - position
                for (x in 1..diff) { if (mAudioService.playPreviousChapter() == null) return@ChapterItemAdapter }
            }

            currentChapter = mChapters[position]
            // A part of 0 means the chapter has no part suffix.
            val partString = if (currentChapter.part != 0.toLong()) " - Parte ${currentChapter.part}" else ""
            val textChapterTitle = "Capítulo ${currentChapter.chapter}${partString}"
            requireView().findViewById<TextView>(R.id.audioBookChapLbl).text = textChapterTitle
            mBook.part = "${currentChapter.part}"
            mBook.chapter = "${currentChapter.chapter}"
            // Saves the chapter, part and current playback time through User.setCurrentBook after
            // a successful move.
            mBook.position = "${mAudioService.currentTime()}"
            User.setCurrentBook(mBook)
        }
    }

    private fun loadUI() {
        mChapterAdjust = -1 * mChapters[0].chapter.toInt()
        // The current book must already be set in User, or this throws; onResume and onNext rely
        // on mBook being assigned here.
        mBook = User.getCurrentBook()!!

        requireView().findViewById<TextView>(R.id.audioBookTitleLbl).apply{
            text = mBook.title
        }

        requireView().findViewById<TextView>(R.id.audioBookChapLbl).apply{
            // Part "0" leaves out the part suffix.
            text = if (mBook.part != "0") "Capítulo ${mBook.chapter} - Parte ${mBook.part}" else "Capítulo ${mBook.chapter}"
        }

        val image = mBook.image
        if (image != null) {
            // Converts 10 dp to pixels so the corner rounding looks the same on every screen
            // density.
            val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                resources.displayMetrics
            ).toInt()
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(px))
            GlideApp.with(this)
                .load(image.getURL())
                .apply(options)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.icon_play)
                .into(requireView().findViewById<ImageView>(R.id.coverImag))
        }
    }

    /**
     * Touches views, so it is called only on the main thread: from the polling runnable or through
     * runOnUiThread in onNext.
     */
    private fun setPlayIcon() {
        if (mAudioService.isPlaying()) {
            requireView().findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.icon_pause)
            requireView().findViewById<TextView>(R.id.listeningText).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.icon_play)
            requireView().findViewById<TextView>(R.id.listeningText).visibility = View.INVISIBLE
        }
    }

    override fun onError(e: Throwable) {
        // Only the error's message is passed on, wrapped in a new Exception.
        EventsManager.log(java.lang.Exception(e.message.toString()))
    }
    override fun onCompleted() {}
    override fun onNext(event: PlaybackEvent) {
        when (event.code) {
            // These two codes trigger a play-icon refresh, posted through runOnUiThread because it
            // changes views.
            50000, 50003 -> activity?.runOnUiThread {
                setPlayIcon()
            }
        }

        when (event.code) {
            50001 -> {
                // The label is rebuilt from mBook.chapter, which only the tap handler updates; a
                // missing chapter maps to index 0, and an index at or past the list size leaves
                // the label unchanged.
                val chapIndex = mBook.chapter?.let { Integer.parseInt(it) + mChapterAdjust } ?: 0
                var chap: Chapter? = null
                if (chapIndex < mChapters.size) {
                    chap = mChapters[chapIndex]
                    activity?.runOnUiThread {
                        val partString = if (chap!!.part != 0.toLong()) " - Parte ${chap!!.part}" else ""
                        val textChapterTitle= "Capítulo ${chap!!.chapter}${partString}"
                        requireView().findViewById<TextView>(R.id.audioBookChapLbl).text = textChapterTitle
                    }
                }
            }
        }
    }
}
