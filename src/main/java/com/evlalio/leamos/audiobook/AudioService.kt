/*
 * Bound Android service that wraps one audio engine PlaybackEngine for audiobook playback. Clients
 * bind, get the instance through AudioBinder.getService, call loadAudiobook with a session key to
 * create the engine, then call startPlayback. Until loadAudiobook runs, each control method does
 * nothing and reports zero, null or stopped. The seek helpers clamp their target against the start
 * and the end of the chapter before calling seekTo, and the chapter methods cache the engine's
 * current chapter in mCurrentChapter. onDestroy stops and drops the engine.
 */
package com.evlalio.leamos.audiobook

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import io.audioengine.mobile.AudioEngine
import io.audioengine.mobile.AudioEngineException
import io.audioengine.mobile.Chapter
import io.audioengine.mobile.LogLevel
import io.audioengine.mobile.PlayRequest
import io.audioengine.mobile.PlaybackEngine
import io.audioengine.mobile.PlaybackEvent

import rx.Observable

class AudioService : Service() {

	private val mBinder = AudioBinder()
	private var mAudioEngine: PlaybackEngine? = null
	private var mCurrentChapter: Chapter? = null

	@Throws(AudioEngineException::class)
	fun loadAudiobook(sessionKey: String) {
		val audioEngine = AudioEngine.init(this, sessionKey, LogLevel.ERROR)
		mAudioEngine = audioEngine.getPlaybackEngine()
	}

	fun startPlayback(license: String, audiobookId: String, lastPartPlay: Int, lastChapterPlay: Int, lastTimePlay: Long): Observable<PlaybackEvent>? {
		if (mAudioEngine != null) {
			// If this same audiobook is already playing, playback is not restarted, and the caller
			// just gets the engine's event stream.
			if (!(mAudioEngine!!.isPlaying && mAudioEngine!!.content!!.id == audiobookId)){
				mAudioEngine?.stop()

				val playRequest = PlayRequest(license, audiobookId, lastPartPlay, lastChapterPlay, lastTimePlay, 1f)
				val observable = mAudioEngine!!.play(playRequest)
				// The play request carries the saved time, which the engine seeks to once the chapter
				// is loaded (a separate seek could reach the player before that and be undone).

				return observable
			}
			return mAudioEngine?.events()
		}

		return mAudioEngine?.events()
	}

	fun getEvents(): Observable<PlaybackEvent>? {
		return mAudioEngine?.events()
	}

	fun isPlaying(): Boolean {
		// Buffering counts as playing.
		return if (mAudioEngine != null) mAudioEngine!!.isBuffering || mAudioEngine!!.isPlaying else false
	}

	fun isStopped(): Boolean {
		// Only a loaded engine that is neither buffering, paused nor playing counts as stopped,
		// and no engine counts as stopped too.
		return if (mAudioEngine != null) !mAudioEngine!!.isBuffering && !mAudioEngine!!.isPaused && !mAudioEngine!!.isPlaying else true
	}

	fun switchStatus() {
		if (mAudioEngine != null) {
			if (mAudioEngine!!.isPlaying) {
				mAudioEngine?.pause()
			} else {
				mAudioEngine?.resume()
			}
		}
	}

	fun stop(): Unit? {
		return mAudioEngine?.stop()
	}

	fun currentTime(): Long {
		return mAudioEngine?.position ?: 0
	}

	fun duration(): Long {
		return mAudioEngine?.chapter?.duration ?: 0
	}

	/**
	 * Returns the engine's position after the seek attempt, whether or not the seek threw.
	 */
	fun seekTo(time: Long): Long {
		try {
			mAudioEngine?.seekTo(time)
		} catch (exception: Exception) {
			return mAudioEngine?.position ?: 0
		} finally {
			return mAudioEngine?.position ?: 0
		}

		return mAudioEngine?.position ?: 0
	}

	fun backward(time: Long = 30000): Long {
		if (mAudioEngine != null) {
			// Clamps to the start: at position 10000 with the default 30000, the target would be
			// -20000, so it seeks to 1.
			if (mAudioEngine!!.position - time < 0) {
				return seekTo(1)
			}

			return seekTo(mAudioEngine!!.position - time)
		}
		return mAudioEngine?.position ?: 0
	}

	fun forward(time: Long = 30000, posibleDuration: Long = 30000): Long {
		if (mAudioEngine != null) {
			// Uses the chapter length when the engine reports one, and falls back to
			// posibleDuration when it reports zero.
			val maxDuration = if (duration() != 0L) duration() else posibleDuration

			// At position 50000 in a 60000 chapter, 80000 overshoots, so it seeks to 59999 and
			// stays just inside the chapter.
			if (mAudioEngine!!.position + time > maxDuration) {
				return seekTo(maxDuration - 1)
			}

			return seekTo(mAudioEngine!!.position + time)
		}
		return mAudioEngine?.position ?: 0
	}

	fun chapter() : Chapter? {
		mCurrentChapter = if (mAudioEngine != null ) mAudioEngine?.chapter else null

		return mCurrentChapter
	}

	fun playNextChapter() : Chapter? {
		try {
			// Failures return null, as playback did not move.
			mAudioEngine?.nextChapter()
			mCurrentChapter = mAudioEngine?.chapter
		} catch (e: Exception) {
			return null
		}
		return mCurrentChapter
	}

	fun playPreviousChapter() : Chapter? {
		try {
			mAudioEngine?.previousChapter()
			mCurrentChapter = mAudioEngine?.chapter
		} catch (e: Exception) {
			return null
		}
		return mCurrentChapter
	}

	override fun onBind(intent: Intent?): IBinder? {
		return mBinder
	}

	override fun onUnbind(intent: Intent): Boolean {
		println("All clients have unbound with unbindService()\n")
		// Returning false means Android will not call onRebind when clients bind again.
		return false
	}

	override fun onRebind(intent: Intent) {
		println("A client is binding to the service with bindService()\n")
	}

	override fun onDestroy() {
		// Stops playback before the reference is dropped, so audio does not outlive the service.
		mAudioEngine?.stop()
		mAudioEngine = null
		super.onDestroy()
	}

	// Class used for the client Binder.
	inner class AudioBinder : Binder() {
		fun getService(): AudioService {
			// Return this instance of AudioService so clients can call public methods
			return this@AudioService
		}
	}
}
