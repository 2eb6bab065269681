/*
 * Plays an audiobook session. onStart binds to AudioService, adjusts the book link, and fetches a
 * JSON session on a worker thread; Gson turns it into a SessionResult, which backs an
 * AudiobookFragment. The chapter list opens as a second fragment that hides the top and bottom
 * bars, and back removes it again. A sleep timer arrives through the TimesListDelegate callback
 * and counts down in mTempoHandler while the service plays. mWasBounded is saved with the session,
 * so a recreated activity reuses its restored fragments instead of fetching again.
 */
package com.evlalio.leamos.audiobook

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.fragments.AudioChaptersFragment
import com.evlalio.leamos.audiobook.fragments.AudiobookFragment
import com.evlalio.leamos.audiobook.fragments.TimesListDialogFragment
import com.evlalio.leamos.audiobook.models.SessionResult
import com.evlalio.leamos.events.EventDispatcher
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.utils.EventsManager
import com.evlalio.leamos.utils.Network.ConnectionManager
import com.evlalio.leamos.utils.addFragment
import com.evlalio.leamos.utils.findFragment
import com.evlalio.leamos.utils.removeFragment
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class AudioActivity : AppCompatActivity(), TimesListDialogFragment.TimesListDelegate {

    /**
     * Keeps the bound service in mService. Until this callback runs, mService stays uninitialized,
     * which is why the minimize button checks isInitialized first.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as AudioService.AudioBinder
            mService = binder.getService()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {

        }
    }

    private lateinit var mService: AudioService
    /**
     * Set only when bindService returns true, so onDestroy unbinds only a connection that was
     * actually made.
     */
    private var mBound: Boolean = false
    private lateinit var intentService: Intent

    /**
     * Timer state: 0 means no timer, -1 means stop at the end of the chapter, and a positive value
     * is the number of seconds left.
     */
    private var mTempo: Int = 0

    private val mTempoHandler = Handler(Looper.getMainLooper())

    private lateinit var mSession: SessionResult
    private var mBook: Book? = null

    private var mMainFragment: AudiobookFragment? = null
    private var mAudioChaptersFragment: AudioChaptersFragment? = null

    /**
     * Becomes true once the session fetch has been started. It is restored from the bundle so that
     * a recreated activity skips the fetch in onStart.
     */
    private var mWasBounded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)

        savedInstanceState?.let {
            (it.getSerializable("session") as? SessionResult)?.let {session ->
                mSession = session
            }
            // Defaults to false when the bundle has no "bound" entry.
            mWasBounded = it.getBoolean("bound", false)
        }

        this.mBook = User.getCurrentBook()
        findViewById<TextView>(R.id.restTempoLbl).visibility = View.INVISIBLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window?.let {
                it.statusBarColor = ContextCompat.getColor(this, R.color.background)
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The flag is saved only together with a loaded session. If the activity is recreated
        // while the fetch is still running, mWasBounded is not restored and onStart fetches again.
        if (::mSession.isInitialized) {
            savedInstanceState.putSerializable("session", mSession)
            savedInstanceState.putBoolean("bound", mWasBounded)
        }

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        intentService = Intent(this, AudioService::class.java)
        // Binding happens on every start, even when the link check below then finishes the
        // activity. onDestroy undoes it through mBound.
        if (bindService(intentService, connection, Context.BIND_AUTO_CREATE))
            mBound = true

        // A missing link becomes the text "null", which falls into the error branch below. Any
        // link that contains "null" anywhere is also rejected.
        var sUrl = mBook?.getLink() ?: "null"
        if (sUrl.contains("https").not() && (sUrl.contains("licenses.example") || (sUrl.contains("license")))) {
            sUrl = sUrl.replace("http", "https")
        } else if (sUrl.contains("null")) {
            Toast.makeText(this, getString(R.string.audioengine_url_error), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (mWasBounded) return
        mWasBounded = true
        // The fetch runs 50 ms later, on a main-thread Handler, after onStart has returned.
        Handler(Looper.getMainLooper()).postDelayed({ getSourceLink(sUrl) }, 50)
    }

    override fun onResume() {
        super.onResume()

        // After recreation the fragment manager has already restored the fragments, so the
        // references are looked up again. If a chapter list is showing, the bars stay hidden.
        if (mWasBounded) {
            mMainFragment = findFragment(AudiobookFragment::class) as? AudiobookFragment

            (findFragment(AudioChaptersFragment::class) as? AudioChaptersFragment)?.let {
                mAudioChaptersFragment = it
                findViewById<ConstraintLayout>(R.id.topBar).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.bottomBar).visibility = View.GONE
            }
        }

        findViewById<ImageButton>(R.id.listChapsBtn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                    mMainFragment?.let { mainF ->
                        if (!mainF.isAudiobookInit()) return

                        runOnUiThread {
                            // The chapter fragment is created once and reused on later taps.
                            if (mAudioChaptersFragment == null) {
                                mAudioChaptersFragment = AudioChaptersFragment.newInstance(mainF.audiobook)
                            }

                            mAudioChaptersFragment?.let {
                                addFragment(it, R.id.audioFrameContent)
                            }
                            findViewById<ConstraintLayout>(R.id.topBar).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.bottomBar).visibility = View.GONE
                        }
                    }
                }
        })

        findViewById<ImageButton>(R.id.temporizeBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Tells the dialog whether a timer is already active, either as a countdown or as
                // end of chapter.
                TimesListDialogFragment.newInstance(mTempo != 0).show(supportFragmentManager, "listDialog")
            }
        })

        findViewById<ImageButton>(R.id.minimizeBtn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if (::mService.isInitialized && mService.isPlaying())
                    mService.stop()
                finish()
            }

        })


    }

    override fun onStop() {
        super.onStop()

        // Schedules a book sync 500 ms after the activity stops, on every stop.
        Handler(Looper.getMainLooper()).postDelayed({EventDispatcher.booksSync()}, 500)
    }

    override fun onDestroy() {

        // Drops any pending countdown tick, so it cannot run against a destroyed activity.
        mTempoHandler.removeCallbacksAndMessages(null)

        if (mBound) {
            unbindService(connection)
            // The service is stopped as well as unbound, so playback does not outlive this
            // activity through the binding.
            stopService(intentService)
            mBound = false
        }

        super.onDestroy()
    }

    /**
     * The superclass is not called, so back only removes the chapter list and shows the bars
     * again. Leaving the screen goes through the minimize button.
     */
    override fun onBackPressed() {
        mAudioChaptersFragment?.let {
            removeFragment(it)
        }
        findViewById<ConstraintLayout>(R.id.topBar).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.bottomBar).visibility = View.VISIBLE
    }

    private fun getSourceLink(sUrl: String) {

        // Building the URL and opening the connection happen on the calling thread. The outer
        // catch only sees failures from these steps or from starting the thread, not errors that
        // happen inside the worker.
        val url = URL(sUrl)
        val urlConnection = url.openConnection() as HttpURLConnection

        try {

            Thread(Runnable {
                // Connectivity is checked first, so the activity finishes before any request is
                // attempted.
                if (!ConnectionManager.checkConnection(this)) {
                    this.runOnUiThread {
                        Toast.makeText(
                            this.applicationContext,
                            this.applicationContext.resources.getText(R.string.tv_no_connection),
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    }
                    return@Runnable
                }

                val isS: InputStream?
                try {
                    // Reading inputStream is what sends the request. An IOException here toasts,
                    // reports the error and finishes the activity.
                    isS = BufferedInputStream(urlConnection.inputStream)
                } catch (e: IOException){
                    this.runOnUiThread {
                        Toast.makeText(this, getString(R.string.audioengine_unknown_error, e.toString()), Toast.LENGTH_SHORT).show()
                        EventsManager.reportCustomError(this, R.string.audioengine_unknown_error, "Issue with BufferedInputStream")
                        finish()
                    }

                    return@Runnable
                }

                // readStream gives back an empty string if the read fails, so a broken read
                // reaches Gson as empty input.
                val json = readStream(isS)
                // Closed here, once the worker has read the response.
                urlConnection.disconnect()
                val gson = Gson()
                try {
                    // mSession is written on the worker thread and read on the UI thread in the
                    // post below.
                    mSession = gson.fromJson(json, SessionResult::class.java)
                } catch (e: Exception) {
                    this.runOnUiThread {
                        Toast.makeText(this, getString(R.string.audioengine_unknown_error, e.toString()), Toast.LENGTH_SHORT).show()
                        EventsManager.reportCustomError(this, R.string.audioengine_unknown_error, "Possible issue with Gson convert from JSON")
                        finish()
                    }
                    return@Runnable
                }

                runOnUiThread {
                    // The session is shown only while a current book exists. In that case the book
                    // is stored back as the current book before the fragment is added.
                    mBook?.let {book ->
                        User.setCurrentBook(book)
                        mMainFragment = AudiobookFragment.newInstance(mSession)
                        addFragment(mMainFragment!!, R.id.audioFrameContent, true)
                        return@runOnUiThread
                    }
                    println("Book in AudioActivity was null ...")
                    finish()
                }
            }).start()

        } catch (e: Exception)  {
                Toast.makeText(this, getString(R.string.audioengine_unknown_error, e.toString()), Toast.LENGTH_SHORT).show()
                EventsManager.reportCustomError(this, R.string.audioengine_unknown_error, "Possible issue with Gson convert from JSON")
        }
    }

    fun readStream(stream: InputStream): String {
        // Reads one byte at a time until -1. On an IOException it returns "" and discards whatever
        // was already read. toString decodes the bytes with the platform default charset.
        val bo = ByteArrayOutputStream()
        var i: Int
        try {
            i = stream.read()
            while (i != -1) {
                bo.write(i)
                i = stream.read()
            }
        } catch (e: IOException) {
            return ""
        }

        return bo.toString()
    }

    /**
     * Handles the dialog's choice. 0 cancels the timer, Int.MAX_VALUE means end of chapter, and
     * any other value is a countdown in seconds.
     */
    override fun onTimeSelected(time: Int) {

        if (time == 0) {
            mTempo = 0
            findViewById<ImageButton>(R.id.temporizeBtn).setImageResource(R.drawable.icon_tempo_inactive)
            mMainFragment?.stopAtEndOfChapter(false)
            findViewById<TextView>(R.id.restTempoLbl).visibility = View.INVISIBLE

            return
        }

        // End of chapter does not start the countdown. A running tick sees -1, which is not above
        // zero, and stops rescheduling itself.
        if (time ==  Int.MAX_VALUE) {
            mTempo = -1 // the value for ending at the end of chapter
            findViewById<TextView>(R.id.restTempoLbl).text = "Final del capítulo"
        } else {
            mTempo = time
            findViewById<TextView>(R.id.restTempoLbl).text = convertIntToTime(time)

            startTempo()
        }
        // Passes true only for end of chapter, so switching to a countdown turns that mode off in
        // the fragment.
        mMainFragment?.stopAtEndOfChapter(mTempo == -1)

        findViewById<ImageButton>(R.id.temporizeBtn).setImageResource(R.drawable.icon_tempo_active)
        findViewById<TextView>(R.id.restTempoLbl).visibility = View.VISIBLE
    }

    /**
     * Formats seconds as mm:ss without wrapping into hours, so 125 gives "02:05" and 3600 gives
     * "60:00".
     */
    fun convertIntToTime(time: Int): String {
        val mins = time / 60
        val secs = time % 60

        return "${if (mins < 10) "0${mins}" else "$mins"}:${if (secs < 10) "0${secs}" else "$secs"}"
    }

    private fun startTempo() {

        // Clears earlier ticks so that only one countdown runs at a time. The first tick comes
        // after 100 ms, and each later one after 1000 ms.
        mTempoHandler.removeCallbacksAndMessages(null)
        mTempoHandler.postDelayed(object : Runnable {
            override fun run() {
                // The countdown ends once the timer ran out, was cancelled or switched to end of chapter
                if (mTempo <= 0) return

                runOnUiThread {
                    findViewById<TextView>(R.id.restTempoLbl).text = convertIntToTime(mTempo)
                }

                // Seconds are only taken off while the service is playing, so paused time is not
                // counted. When the count reaches 0, the UI is reset through onTimeSelected(0) and
                // switchStatus is called on the service while it is still playing.
                if (mService.isPlaying()) {
                    mTempo--
                    if (mTempo == 0) {
                        onTimeSelected(0)
                        mService.switchStatus()
                    }
                }

                mTempoHandler.postDelayed(this, 1000)
            }
        }, 100)
    }

}
