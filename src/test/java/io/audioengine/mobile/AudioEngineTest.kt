/*
 * Exercises the audio engine against the replacement server. init is called before each test, and
 * every playback event is collected into a synchronized list. Playback runs on engine threads
 * while Robolectric's main clock stands still. await therefore polls with real sleeps and
 * main-looper idling up to a 10 s deadline, and positions move only when a test idles the looper
 * for a stated time. tearDown unsubscribes, stops the player, waits for IDLE or PREPARING and
 * resets the engine before the next test's init. The tests cover playback across chapters with
 * seek, pause and resume, a refused licence, and download with encrypted storage, playback from
 * disk and deletion.
 */
package io.audioengine.mobile

import android.app.Application
import android.os.Looper
import com.evlalio.leamos.server.ReplacementServer
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rx.Subscription

/**
 * The audio engine through the API the app's AudioService uses, against the replacement content
 * server (content ae2001: chapters 0/1 of 3 s and 0/2 of 2 s, licence lic-2001).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioEngineTest {

    private lateinit var audioEngine: AudioEngine
    /**
     * Synchronized because engine threads add events while the test thread reads them, and
     * events() holds its lock while filtering.
     */
    private val playbackEvents: MutableList<PlaybackEvent> = Collections.synchronizedList(mutableListOf())
    /**
     * Every stream a test opens, including the download events, is kept here so tearDown can
     * unsubscribe it.
     */
    private val subscriptions = mutableListOf<Subscription>()

    @Before
    fun setUp() {
        ReplacementServer.ensureStarted()
        audioEngine = AudioEngine.init(RuntimeEnvironment.getApplication(), "session-1", LogLevel.ERROR)
        subscriptions.add(audioEngine.getPlaybackEngine().events().subscribe { playbackEvents.add(it) })
    }

    @After
    fun tearDown() {
        subscriptions.forEach { it.unsubscribe() }
        val player = audioEngine.getPlaybackEngine()
        player.stop()
        // stop() takes effect asynchronously, so the state is polled until it settles before
        // reset.
        await { player.state.toBlocking().first() in setOf(PlayerState.IDLE, PlayerState.PREPARING) }
        audioEngine.reset()
    }

    @Test
    fun playsTwoChaptersAndFollowsSeekPauseResumeAndChapterChanges() {
        val player = audioEngine.getPlaybackEngine()
        // Content ae2001, part 0, chapter 1, which is the 3 s chapter.
        player.play(PlayRequest("lic-2001", "ae2001", 0, 1))

        await { started(1) }
        assertTrue(player.isPlaying)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        // With the clock otherwise still, idling 1000 ms of looper time moves the position to
        // exactly 1000 ms.
        assertEquals(1000L, player.position)

        player.seekTo(2500)
        await { player.position == 2500L }
        player.pause()
        await { player.isPaused }
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        // Paused at 2500 ms of the 3000 ms chapter, a further second of clock leaves the position
        // unchanged.
        assertEquals(2500L, player.position)

        player.resume()
        await { player.isPlaying }
        // 2500 + 600 = 3100 ms passes the chapter's 3000 ms end, so chapter 1 completes once and
        // chapter 2 starts.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        await { started(2) }
        assertEquals(1, events(PlaybackEvent.CHAPTER_PLAYBACK_COMPLETED).size)
        assertEquals(2, player.chapter.chapter)

        player.previousChapter()
        // Going back lands at the start of chapter 1, with position 0.
        await { player.chapter.chapter == 1 && player.position == 0L }
    }

    @Test
    fun aLicenceTheServerDoesNotKnowIsRefused() {
        audioEngine.getPlaybackEngine().play(PlayRequest("lic-unknown", "ae2001", 0, 1))

        await { events(AudioEngineEvent.FORBIDDEN).isNotEmpty() }
        // Exactly one FORBIDDEN event, marked as an error, and playback never starts.
        assertTrue(events(AudioEngineEvent.FORBIDDEN).single().isError)
        assertTrue(events(PlaybackEvent.PLAYBACK_STARTED).isEmpty())
    }

    @Test
    fun downloadsBothChaptersEncryptedPlaysThemFromDiskAndDeletesThem() {
        val downloads = audioEngine.getDownloadEngine()
        val downloadEvents: MutableList<DownloadEvent> = Collections.synchronizedList(mutableListOf())
        subscriptions.add(downloads.events("ae2001").subscribe { downloadEvents.add(it) })

        // A random request id, with the same content, part, chapter and licence as the playback
        // requests.
        downloads.download(DownloadRequest(UUID.randomUUID().toString(), "ae2001", 0, 1, "lic-2001"))
        await { downloadEvents.any { it.code == DownloadEvent.CONTENT_DOWNLOAD_COMPLETED } }

        assertEquals(DownloadStatus.DOWNLOADED, downloads.getStatus("ae2001").toBlocking().first())
        // One file per chapter, named content-part-chapter.mp3, under the content's download root.
        val files = listOf(1, 2).map { File(downloads.getDownloadRoot("ae2001"), "ae2001-0-$it.mp3") }
        files.forEach {
            assertTrue(it.exists())
            // The stored bytes must not begin with the RIFF header of plain audio, which shows the
            // chapters are kept encrypted.
            assertFalse(String(it.readBytes(), 0, 4, Charsets.US_ASCII) == "RIFF")
        }

        // Played from the files: the 3 s length comes from the decrypted audio.
        audioEngine.getPlaybackEngine().play(PlayRequest("lic-2001", "ae2001", 0, 1))
        // Success is waiting for a progress event that reports the 3000 ms length.
        await { events(PlaybackEvent.PLAYBACK_PROGRESS_UPDATE).any { it.duration == 3000L } }
        assertTrue(events(PlaybackEvent.AUDIO_FORMAT_ERROR).isEmpty())

        // Deletion takes a new request id and is confirmed by DELETE_COMPLETE, after which both
        // files are gone.
        downloads.delete(DownloadRequest(UUID.randomUUID().toString(), "ae2001", 0, 1, "lic-2001"))
        await { downloadEvents.any { it.code == DownloadEvent.DELETE_COMPLETE } }
        files.forEach { assertFalse(it.exists()) }
        assertEquals(DownloadStatus.NOT_DOWNLOADED, downloads.getStatus("ae2001").toBlocking().first())
    }

    /**
     * The list is copied under its own lock, since iterating a synchronized list requires the
     * caller to hold it.
     */
    private fun events(code: Int) = synchronized(playbackEvents) { playbackEvents.filter { it.code == code } }

    /**
     * Events that carry no chapter never match.
     */
    private fun started(chapter: Int) = events(PlaybackEvent.PLAYBACK_STARTED).any { it.chapter?.chapter == chapter }

    /** Lets the engine's threads work (the clock stands still) until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // The deadline uses wall time because the looper clock does not move on its own. At 10 ms
        // per poll, about 1000 rounds run before the error lists all events.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out; events: $playbackEvents")
            Thread.sleep(10)
            // Idling the main looper each round delivers engine callbacks that were posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
