/*
 * Shows an audiobook player screen, fetches the book's chapter list over Retrofit, binds to
 * AudioService, starts playback and follows its PlaybackEvent stream. onCreate reads the session
 * from the arguments. onStart fills the cover and title, asks to bind the service and starts the
 * fetch. The response callback stores the chapters and mRealIndex, then loads the book and
 * subscribes this fragment to playback. onNext then keeps the seek bar, the labels and the current
 * book's saved chapter and position up to date. mBound guards every button, and onStop logs and
 * persists the book, cancels the fetch, unsubscribes and unbinds.
 */
package com.evlalio.leamos.audiobook.fragments

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.setFragmentResultListener

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.AudioService
import com.evlalio.leamos.audiobook.AudiobookService
import com.evlalio.leamos.audiobook.models.Audiobook
import com.evlalio.leamos.audiobook.models.Chapter
import com.evlalio.leamos.audiobook.models.FindAwayResult
import com.evlalio.leamos.audiobook.models.SessionResult
import com.evlalio.leamos.audiobook.models.UserListeningActivity
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.GlideApp
import com.evlalio.leamos.utils.NavigationUtils
import com.evlalio.leamos.utils.StringUtils

import io.audioengine.mobile.PlaybackEvent

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_audio_book.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Observer
import rx.Subscription

class AudiobookFragment : Fragment(), Observer<PlaybackEvent> {

    /**
     * Collects listening stats for this screen: slider use, a count of progress events, and the
     * last chapter and minute; onStop hands it to EventsManager.logListenBook.
     */
    val listeningActivity = UserListeningActivity()
    /**
     * Assigned only in onServiceConnected, and reading it earlier throws, so the click handlers
     * check mBound first.
     */
    lateinit var mAudioService: AudioService
    /**
     * Filled in onCreate from the "session" argument that newInstance puts there.
     */
    lateinit var mSession: SessionResult
    /**
     * Kept so that onStop can cancel a fetch that is still running.
     */
    private var mAudioServiceCall: Call<FindAwayResult>? = null
    private var mStopAtChapterEnd = false
    var mSubscription: Subscription? = null
    /**
     * Offset added to the engine's chapter number to get an index into chapters; it stays 0 when
     * the first listed chapter is numbered 0.
     */
    var mRealIndex = 0
    /**
     * Assigned only when the fetch succeeds; onNext and the chapter handlers index it.
     */
    lateinit var chapters: ArrayList<Chapter>
    lateinit var audiobook: Audiobook
    var mBound = false
    /**
     * Records that bindService was called, so unbindService runs once per bind, even if the
     * connection never arrived.
     */
    private var mBindRequested = false
    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // Cast the IBinder and get the AudioService instance
            val binder = service as AudioService.AudioBinder
            mAudioService = binder.getService()
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casts the stored argument to SessionResult; without arguments mSession stays unset and
        // initPlay cannot run.
        arguments?.let { mSession = it.getSerializable("session") as SessionResult }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audio_book, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Another component reports the playback state under "statusChangedTo"; while "playing" is
        // true the button shows the pause icon.
        setFragmentResultListener("statusChangedTo") { _, result ->
                    if(result.getBoolean("playing")) {
                        // pause
                        playBtn.setImageResource(R.drawable.icon_pause)
                    } else {
                        // play
                        playBtn.setImageResource(R.drawable.icon_play)
                    }
                }

        seekBar.progressDrawable.setColorFilter(Color.parseColor("#1A42E6"), android.graphics.PorterDuff.Mode.SRC_IN)
    }

    override fun onStart() {
        super.onStart()

        loadUI()

        // The bind only happens while the fragment is attached to an activity, and the connection
        // arrives later, so mBound can still be false when initPlay starts.
        activity?.also {
            val intent = Intent(context, AudioService::class.java)
            it.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            mBindRequested = true
        }
        // Starts the network fetch that ends in startPlayback.
        initPlay()
    }

    override fun onResume() {
        super.onResume()

        // The listeners are set again on every resume, and each one does nothing until the service
        // is bound.
        playBtn.setOnClickListener {
            if (!mBound) return@setOnClickListener

            mAudioService.switchStatus()
        }

        nextChapBtn.setOnClickListener {
            if (!mBound) return@setOnClickListener

            mAudioService.playNextChapter()
            // Refreshes the seek bar maximum and the labels from the chapter the service now
            // reports.
            setupAudioInfo()
        }

        prevChapBtn.setOnClickListener {
            if (!mBound) return@setOnClickListener

            mAudioService.playPreviousChapter()
            setupAudioInfo()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for drags and for onNext setting progress, so the label always matches the
                // thumb.
                currentTimeLbl.text = StringUtils.getTimeString(progress.toLong())
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {
                // Only set to true here; it stays true for the rest of this fragment's life.
                listeningActivity.slider = true
            }

            override fun onStopTrackingTouch(seek: SeekBar?) {
                if (!mBound) return

                // Seeks only when the drag ends, then shows the service's actual time instead of
                // the thumb value.
                mAudioService.seekTo(seek?.progress!!.toLong())
                currentTimeLbl.text = StringUtils.getTimeString(mAudioService.currentTime())
            }
        })

        backwardBtn.setOnClickListener {
            if (mBound) {
                mAudioService.backward()
            }
        }

        forwardBtn.setOnClickListener {
            if (mBound) {
                // Passes the current chapter's duration: engine chapter 3 with mRealIndex -1 reads
                // chapters[2]; with no chapter it uses chapters[0].
                mAudioService.forward(posibleDuration = chapters[mAudioService.chapter()?.let { it.chapter + mRealIndex } ?: 0].duration)
            }
        }

        shareBtn.setOnClickListener {
            // Expects a current book, because of the non-null assertion.
            NavigationUtils.shareBook(activity as FragmentActivity, User.getCurrentBook()!!)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        User.getCurrentBook()?.also { currentBook ->
            currentBook.id = currentBook.isbn
            Book.persistBook(currentBook)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Logs the collected stats and saves the book's last position before the bind is released.
        User.getCurrentBook()?.also { currentBook ->
            EventsManager.logListenBook(currentBook, listeningActivity)
            Book.persistBook(currentBook)
        }

        mAudioServiceCall?.cancel()
        mSubscription?.unsubscribe()

        // Clears both flags, so a later onStart binds again.
        if (mBindRequested) {
            activity?.unbindService(connection)
            mBindRequested = false
            mBound = false
        }
        super.onStop()
    }

    override fun onError(e: Throwable?) {
        Toast.makeText(context, getString(R.string.audioengine_unknown_error, e.toString()), Toast.LENGTH_SHORT).show()
    }

    /**
     * Code 50000 always sets the pause icon. After that only one branch runs: 50002 or 50003 stop,
     * 50001 with the stop flag toggles status, 50006 and 50007 are ignored, and any other code
     * counts as progress.
     */
    override fun onNext(event: PlaybackEvent) {
        if (event.code != null && event.code == 50000) {
            startPlaying()
        }
        if (event.code != null && (event.code == 50003 || event.code == 50002)) {
            onStopPlaying()
        } else if (mStopAtChapterEnd && event.code != null && event.code == 50001) { // Finished the chapter and stopping
            mAudioService.switchStatus()
        } else if (event.code != null && (event.code == 50006 || event.code == 50007)) { } else {
            // Adds one for each progress event, not for each measured second.
            listeningActivity.secondsPlayed += 1
            val position = event.position
            val chapter = event.chapter
            User.getCurrentBook()?.also { currentBook ->
                currentBook.part = chapter?.part.toString()
                currentBook.chapter = chapter?.chapter.toString()
                if (position != null) {
                    currentBook.position = position.toString()
                }
                listeningActivity.lastChapter = currentBook.chapter
                listeningActivity.lastMinute = currentBook.position
                // Engine chapter 0 with mRealIndex 0 reads chapters[0]; with mRealIndex -1 the
                // index would be -1.
                val availableChapter = chapters[(chapter?.chapter ?: 0) + mRealIndex]
                currentBook.chapterDuration = availableChapter.duration.toString()
                // The view is updated on the UI thread.
                activity?.runOnUiThread(Runnable {
                    // The view may be gone when an update posted before the screen closed runs.
                    if (view == null) return@Runnable
                    // Treats a missing position, "null" or "(null)" as 0.
                    val currentTime = if (currentBook.position == null || currentBook.position == "null" || currentBook.position == "(null)") 0 else currentBook.position!!.toInt()
                    currentTimeLbl.text = StringUtils.getTimeString(currentTime.toLong())
                    seekBar.progress = currentTime
                    seekBar.max = availableChapter.duration.toInt()
                    totalTimeLbl.text = StringUtils.convertDate(availableChapter.duration, "mm:ss")
                    // Part "2" of chapter 5 gives "Capitulo 5 - Parte 2"; part "0" or "null" shows
                    // only the chapter.
                    chapPartLbl.text = if (currentBook.part != "null" && currentBook.part != "0") "Capitulo ${availableChapter.chapter} - Parte ${currentBook.part}" else "Capitulo ${availableChapter.chapter}"
                })
            }
        }
    }

    /**
     * Any exception, such as an index outside chapters or lateinit fields not yet set, is
     * swallowed and leaves the labels as they were.
     */
    private fun setupAudioInfo() {
        try {
            val chapter = mAudioService.chapter()
            if (chapter != null) {
                val availableChapter = chapters[chapter.chapter + mRealIndex]
                val duration =  availableChapter.duration
                seekBar.max = duration.toInt()
                totalTimeLbl.text = StringUtils.convertDate(duration, "mm:ss")
                // Here the part check uses the number from the engine, not the saved string.
                chapPartLbl.text = if (chapter.part > 0) "Capitulo ${chapter.chapter} - Parte ${chapter.part}" else "Capitulo ${chapter.chapter}"
            }
        } catch (e: Exception) { }
    }

    private fun onStopPlaying() {
        playBtn.setImageResource(R.drawable.icon_play)
        User.getCurrentBook()?.also { currentBook ->
            listeningActivity.isbn = currentBook.isbn
            // Falls back to the first listed chapter and minute "0" when the book has no saved
            // values.
            listeningActivity.lastChapter = currentBook.chapter ?: chapters[0].chapter.toString()
            listeningActivity.lastMinute = currentBook.position ?: "0"
            currentBook.id = currentBook.isbn
            Book.persistBook(currentBook)
        }
    }

    /**
     * Lets callers check whether the fetch has already delivered an audiobook before reading it.
     */
    fun isAudiobookInit() = ::audiobook.isInitialized

    fun stopAtEndOfChapter(shouldStop: Boolean) {
        // onNext reads this flag when a chapter ends.
        mStopAtChapterEnd = shouldStop
    }
    override fun onCompleted() {}

    private fun loadUI() {
        // Skips the work when the fragment is detached, because requireContext would throw.
        if (!isAdded) return

        User.getCurrentBook()?.also { book ->
            book.image?.also { image ->
                val radius = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10f, requireContext().resources.displayMetrics)
                val options = RequestOptions()
                        .transform(CenterCrop(), RoundedCorners(radius.toInt()))
                GlideApp.with(this)
                        .load(image.url)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(options)
                        .placeholder(R.drawable.icon_play)
                        .into(bookCoverImg)
            }
            bookTitleLbl.text = book.title
            authorLbl.text = book.author
        }
    }

    private fun initPlay() {
        context?.also { context ->

            val retrofit = RetrofitClient().getRetrofitInstanceAudioBook(mSession.session)
            val service = retrofit.create(AudiobookService::class.java)


            mAudioServiceCall = service.getAudiobook(mSession.accountId, mSession.audiobookId)
            mAudioServiceCall?.also { audioServiceCall ->
                audioServiceCall.enqueue(object : Callback<FindAwayResult> {
                    override fun onResponse(call: Call<FindAwayResult>, response: Response<FindAwayResult>) {
                        // An empty body ends the flow quietly: playback never starts and no
                        // message is shown.
                        if (response.body() == null) return
                        audiobook = response.body()!!.audiobook
                        chapters = audiobook.chapters

                        val currentBook = User.getCurrentBook()
                        // This check also makes chapters[0] safe to read below.
                        if (currentBook == null || chapters.isEmpty()) {
                            Toast.makeText(context,
                                    this@AudiobookFragment.getString(R.string.audioengine_error), Toast.LENGTH_SHORT).show()
                            return
                        }

                        val firstIndex = audiobook.chapters[0].chapter.toInt()
                        if (firstIndex != 0) {
                            // A list that starts at chapter 1 gives mRealIndex -1, so chapter 1
                            // maps to index 0.
                            mRealIndex = firstIndex * -1
                        }

                        var position = currentBook.position ?: "0"
                        if (position == "null") position = "0"
                        listeningActivity.lastMinute = position

                        // With no saved chapter, firstIndex maps to index 0.
                        val chap = if (currentBook.chapter != null && currentBook.chapter != "null") currentBook.chapter!!.toInt() else firstIndex
                        var part = if (currentBook.part == null || currentBook.part == "null") "0" else currentBook.part!!

                        val sumspitz = chap + mRealIndex
                        // Clamps the index: saved chapter 0 with firstIndex 1 gives -1, which
                        // becomes 0; chapter 20 in a 12-item list uses the last item.
                        val index = if (sumspitz >= 0) sumspitz else 0
                        val availableChapter =
                                if(index >= chapters.size) {
                                    chapters[chapters.size - 1]
                                } else {
                                    chapters[index]
                                }
                        val duration = availableChapter.duration
                        currentBook.chapterDuration = duration.toString()
                        // Keeps the start position between 0 and the duration: 900 with a duration
                        // of 600 starts at 600.
                        val globalPosition = Math.max(0L, Math.min(duration, position.toLong()))
                        val globalChapter = availableChapter.chapter
                        listeningActivity.lastChapter = globalChapter.toString()
                        // If a view update fails, the error is reported and playback is not
                        // started.
                        try {
                            listeningActivity.totalSeconds = duration
                            seekBar.max = duration.toInt()
                            totalTimeLbl.text = StringUtils.convertDate(duration)
                            chapPartLbl.text = if (part != "0") "Capitulo $globalChapter - Parte $part" else "Capitulo $globalChapter"
                            playBtn.setImageResource(R.drawable.icon_pause)
                        } catch (e: Exception) {
                            EventsManager.reportCustomError(requireContext(), R.string.audioengine_unknown_error, e)
                            Toast.makeText(context, context.resources
                                    .getString(R.string.audioengine_unknown_error, e.toString()), Toast.LENGTH_SHORT).show()
                            return
                        }
                        if (!mBound) {
                            // Gives a pending bind 150 ms to reach onServiceConnected, because
                            // mAudioService is read next.
                            Thread.sleep(150)
                        }

                        // loadAudiobook runs before startPlayback, and the returned stream sends
                        // its events to onNext; the subscription is kept so that onStop can end
                        // it.
                        mAudioService.loadAudiobook(mSession.session)
                        mSubscription = mAudioService.startPlayback(mSession.license, mSession.audiobookId, part.toInt(), globalChapter.toInt(), globalPosition)?.subscribe(this@AudiobookFragment)

                    }

                    override fun onFailure(call: Call<FindAwayResult>, t: Throwable) {
                        // Cancelling in onStop fails the call with a message containing "cancel",
                        // so no toast is shown for it.
                        if(!(t.message ?: "").contains("cancel", true)) {
                            Toast.makeText(context, context
                                    .resources.getString(R.string.audioengine_unknown_error, t.toString()), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

    private fun startPlaying() {
        playBtn.setImageResource(R.drawable.icon_pause)
    }

    companion object {

        /**
         * Use this to create the fragment, because onCreate needs the "session" argument.
         */
        @JvmStatic
        fun newInstance(session: SessionResult) =
                AudiobookFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("session", session)
                    }
                }
    }
}
