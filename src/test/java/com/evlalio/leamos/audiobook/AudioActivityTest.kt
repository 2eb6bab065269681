package com.evlalio.leamos.audiobook

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.evlalio.leamos.R
import com.evlalio.leamos.audiobook.fragments.AudiobookFragment
import com.evlalio.leamos.audiobook.fragments.TimesListDialogFragment
import com.evlalio.leamos.home.modules.audiobooks.AudiobooksService
import com.evlalio.leamos.library.ReadingBooksFragment
import com.evlalio.leamos.library.newReader
import com.evlalio.leamos.login.LoginActivity
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.User
import com.evlalio.leamos.retrofit.RetrofitClient
import com.evlalio.leamos.screens.MainActivity
import com.evlalio.leamos.screens.awaitCognitoIdle
import com.evlalio.leamos.screens.awaitUntil
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import com.evlalio.leamos.utils.SessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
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
 * The audiobook screens from the audiobook loan of /v1/links: ana's "Dos capítulos" (chapters 1
 * of 3 s and 2 of 2 s), bruno's "Voces del puerto" (chapters 1 of 400 s and 2 of 5 s).
 */
@RunWith(RobolectricTestRunner::class)
class AudioActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var serviceController: ServiceController<AudioService>
    private val service get() = serviceController.get()
    private val opened = mutableListOf<ActivityController<AudioActivity>>()
    private val mains = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        // the screens are stopped as on leaving them, so that no player listens into the next test
        advance(100)
        opened.filter { !it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        if (::serviceController.isInitialized) serviceController.destroy()
        awaitCognitoIdle()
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

    @Test
    fun openingPlaysTheFirstChapter() {
        newListener()
        val activity = openFromLibrary().get()
        assertEquals(1, service.chapter()!!.chapter)
        assertEquals("Capitulo 1", activity.findViewById<TextView>(R.id.chapPartLbl).text.toString())
        assertEquals("Dos capítulos", activity.findViewById<TextView>(R.id.bookTitleLbl).text.toString())
    }

    @Test
    fun thirtySecondsAndNextChapterMoveThePosition() {
        val activity = open(signIn("bruno@example.com", "clave456")).get()
        activity.findViewById<View>(R.id.forwardBtn).performClick()
        await { service.currentTime() in 30_000L..32_000L }
        activity.findViewById<View>(R.id.backwardBtn).performClick()
        await { service.currentTime() < 2_000L }
        activity.findViewById<View>(R.id.nextChapBtn).performClick()
        await { service.chapter()!!.chapter == 2 && playing() }
        advance(1000)
        await { activity.findViewById<TextView>(R.id.chapPartLbl).text.toString() == "Capitulo 2" }
    }

    @Test
    fun aChapterTapJumpsToIt() {
        val activity = open(signIn("ana@example.com", "lectura123")).get()
        activity.findViewById<View>(R.id.listChapsBtn).performClick()
        advance(50)
        val list = laidOut(activity.findViewById<RecyclerView>(R.id.chapterList))
        assertEquals(listOf("Capitulo 1", "Capitulo 2"), (0..1).map { rowText(list, it, R.id.chapterLbl) })
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        await { service.chapter()!!.chapter == 2 && playing() }
        assertEquals("Capítulo 2", activity.findViewById<TextView>(R.id.audioBookChapLbl).text.toString())
    }

    @Test
    fun leavingTheScreenAndComingBackKeepsOnePlayer() {
        val controller = open(signIn("bruno@example.com", "clave456"))
        val players = { controller.get().supportFragmentManager.fragments.filterIsInstance<AudiobookFragment>() }
        // a moment of listening: the screen's stop logs the minute of the first progress report
        await { players()[0].listeningActivity.lastMinute != null }
        controller.pause().stop().restart().start().resume()
        advance(1000)
        // the player listens again, as before leaving
        await { players()[0].mSubscription?.isUnsubscribed == false }
        // time for a second fetch of the session to be answered
        repeat(20) { advance(100); Thread.sleep(50) }
        assertEquals(1, players().size)
    }

    @Test
    fun aSleepTimerPausesPlaybackWhenItsTimePasses() {
        val activity = open(signIn("bruno@example.com", "clave456")).get()
        activity.findViewById<View>(R.id.temporizeBtn).performClick()
        advance(50)
        val dialog = activity.supportFragmentManager.findFragmentByTag("listDialog") as TimesListDialogFragment
        val times = laidOut(dialog.requireView().findViewById<RecyclerView>(R.id.timesList))
        assertEquals("5 minutos", rowText(times, 0, R.id.timeLbl))
        times.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.timeLbl).performClick()
        repeat(295) { advance(1000); Thread.sleep(2) }
        assertTrue(playing())
        val timeLeft = activity.findViewById<TextView>(R.id.restTempoLbl)
        repeat(10) { if (timeLeft.visibility == View.VISIBLE) advance(1000) }
        await { !service.isPlaying() }
        assertTrue(AudioEngine.getInstance().getPlaybackEngine().isPaused)
        assertTrue(service.currentTime() in 299_000L..302_000L)
    }

    @Test
    fun reopeningResumesWhereItStoppedAfterARestart() {
        newListener()
        val first = openFromLibrary()
        // the opening's store of the book is done before the listener moves on (a store of chapter 1 racing one of chapter 2 can win the sync's conflict)
        awaitCognitoIdle()
        first.get().findViewById<View>(R.id.nextChapBtn).performClick()
        await { service.chapter()!!.chapter == 2 }
        advance(1000)
        await { User.getCurrentBook()!!.chapter == "2" && User.getCurrentBook()!!.position!!.toLong() >= 900 }
        first.get().findViewById<View>(R.id.minimizeBtn).performClick()
        await { service.isStopped() }
        advance(100)
        first.pause().stop().destroy()
        serviceController.destroy()
        mains.forEach { it.pause().stop().destroy() }
        awaitCognitoIdle()

        // the restart, once the app's stores and syncs are done: the process's memory goes, the session and the device's datasets stay
        User.clearLibrary()
        User.setCurrentBook(null)
        openFromLibrary { User.getBooks().any { it.chapter == "2" } }
        assertEquals(2, service.chapter()!!.chapter)
        await { service.currentTime() >= 900 }
    }

    private fun <T : View> laidOut(view: T): T {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        return view
    }

    private fun rowText(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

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

    /** A new account of its own with the "Dos capítulos" loan, signed in: the listening state kept on the server for another test's account doesn't reach it. */
    private fun newListener() {
        User.clearLibrary()
        newReader("escucha${System.nanoTime()}@example.com", loans = listOf("9789870001018"))
    }

    /** A new main screen: once ready, its library's audio list, whose first row's tap opens the audio screen. */
    private fun openFromLibrary(ready: () -> Boolean = { true }): ActivityController<AudioActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { mains.add(it) }.get()
        awaitUntil("the main screen's data") { ready() }
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nav_library
        awaitUntil("the library") { main.findViewById<ViewPager>(R.id.pagerLibrary) != null }
        val pager = main.findViewById<ViewPager>(R.id.pagerLibrary)
        pager.currentItem = 1
        val audioList = { (pager.adapter!!.instantiateItem(pager, 1) as ReadingBooksFragment).view?.findViewById<RecyclerView>(R.id.itemsRecycler) }
        awaitUntil("the audiobook of the library") { audioList()?.findViewHolderForAdapterPosition(0) != null }
        audioList()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AudioActivity::class.java.name, started.component!!.className)
        return show(started)
    }

    private fun audiobookOfLinks(): Book {
        val links = RetrofitClient().getRetrofitInstanceDownload().create(AudiobooksService::class.java).getMyAudios().execute()
        return Book(links.body()!!.items.first { it.isAudiobook() })
    }

    /** The card's listen button: the current book, then the audio screen. */
    private fun open(book: Book): ActivityController<AudioActivity> {
        User.setCurrentBook(book)
        return show(Intent(app, AudioActivity::class.java))
    }

    /** The audio screen of the intent, with its service bound, once it plays. */
    private fun show(intent: Intent): ActivityController<AudioActivity> {
        bindService()
        val controller = Robolectric.buildActivity(AudioActivity::class.java, intent).setup()
        opened.add(controller)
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
