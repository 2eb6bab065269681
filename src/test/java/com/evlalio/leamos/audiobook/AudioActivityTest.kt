package com.evlalio.leamos.audiobook

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.fragments.AudiobookFragment
import com.evlalio.leamos.home.modules.audiobooks.AudiobooksService
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import com.evlalio.leamos.utils.SessionManager
import io.audioengine.mobile.AudioEngine
import io.audioengine.mobile.AudioEngineException
import io.audioengine.mobile.PlayerState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * The audiobook screens from ana's audiobook loan of /v1/links, "Dos capítulos" (chapters 1 of
 * 3 s and 2 of 2 s).
 */
@RunWith(RobolectricTestRunner::class)
class AudioActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var serviceController: ServiceController<AudioService>
    private val service get() = serviceController.get()

    @After
    fun tearDown() {
        serviceController.destroy()
        SessionManager.shared.closeSession()
        val engine = try { AudioEngine.getInstance() } catch (e: AudioEngineException) { return }
        await { engine.getPlaybackEngine().state.toBlocking().first() in setOf(PlayerState.IDLE, PlayerState.PREPARING) }
        engine.reset()
    }

    @Test
    fun aRefusedLicenceClosesTheScreen() {
        val book = signIn("ana@example.com", "lectura123")
        book.setLink(book.getLink()!!.replace("7002", "7999"))
        User.setCurrentBook(book)
        bindService()
        val activity = Robolectric.buildActivity(AudioActivity::class.java).setup().get()
        advance(50)
        await { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"))
    }

    /** Signs in on the login screen and returns the audiobook loan of /v1/links. */
    private fun signIn(email: String, password: String): Book {
        ReplacementServer.ensureStarted()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        await { CognitoSyncClientManager.isInit() }
        return audiobookOfLinks()
    }

    private fun audiobookOfLinks(): Book {
        val links = RetrofitClient().getRetrofitInstanceDownload().create(AudiobooksService::class.java).getMyAudios().execute()
        return Book(links.body()!!.items.first { it.isAudiobook() })
    }

    /** The card's listen button: the current book, then the audio screen with its service bound. */
    private fun open(book: Book): ActivityController<AudioActivity> {
        User.setCurrentBook(book)
        bindService()
        val controller = Robolectric.buildActivity(AudioActivity::class.java).setup()
        advance(50)
        await { playing() }
        return controller
    }

    /** Robolectric binds only a registered binder: the real AudioService's, as the platform would. */
    private fun bindService() {
        serviceController = Robolectric.buildService(AudioService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioService::class.java), service.onBind(null))
    }

    private fun playing() = service.isPlaying() && AudioEngine.getInstance().getPlaybackEngine().isPlaying

    private fun player(activity: AudioActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.audioFrameContent) as AudiobookFragment

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the app's threads work (the clock stands still) until the condition holds. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
