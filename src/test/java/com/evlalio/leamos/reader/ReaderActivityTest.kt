/*
 * Exercises the e-book reader on a small EPUB that the setup writes as a zip. It covers turning
 * pages by buttons, taps, flings, volume keys and the seek bar, plus the table of contents. It
 * also covers highlights, notes and marks, then font, margins, brightness and night mode, the end
 * of a sample, and a reading session sent to the server. Before each test the setup signs in, lets
 * Cognito's first sync settle and puts one book in the library. open then launches the reader and
 * waits for the rendering fragment to finish laying out. Rendering runs on other threads, so every
 * check waits through idleUntil, which advances the main looper's clock in small steps. The custom
 * shadow sends ordered broadcasts as plain ones so the reader's analytics do not clash.
 */
package com.evlalio.leamos.reader

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback
import com.evlalio.leamos.R
import com.evlalio.leamos.events.events.MarkBookAsFinishedEvent
import com.evlalio.leamos.models.Book
import com.evlalio.leamos.models.Highlight
import com.evlalio.leamos.models.User
import com.evlalio.leamos.screens.awaitCognitoIdle
import com.evlalio.leamos.screens.signIn
import com.evlalio.leamos.server.ReplacementServer
import com.evlalio.leamos.subscription.SubscriptionActivity
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import com.evlalio.leamos.utils.SessionManager
import com.rennevio.gvreader.entities.BookFormat
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContextImpl

/** The reader screen, opened as the download manager opens a downloaded e-book. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ReaderActivityTest.InTurnOrderedBroadcasts::class])
class ReaderActivityTest {
    /**
     * The Robolectric application, used for the book file, the launch and the popup windows.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var book: Book
    private lateinit var file: File
    private lateinit var controller: ActivityController<ReaderActivity>
    /**
     * Set by open; page(), view() and the other helpers read the reader through it.
     */
    private lateinit var fragment: CustomGVReaderGUIFragment

    @Before
    fun download() {
        ReplacementServer.ensureStarted()
        signIn()
        SessionManager.shared.initCognito()
        // as the main screen's start does: its bookStatus sync gets the user's Cognito identity before the reader stores anything
        Book.syncData(object : DefaultSyncCallback() {})
        // Waiting for that sync means later reads of the "bookmarks" dataset use the same
        // identity.
        awaitCognitoIdle()
        // BookFormat.EPUB is a single enum instance shared by every test, so its screen sizes are
        // reset to 1 and 2 before each one. The two-page test later expects the width to go to 2
        // and back to 1.
        BookFormat.EPUB.screenWidth = 1
        BookFormat.EPUB.screenHeight = 2
        book = Book().apply { isbn = "9789870000011"; title = "Libro"; expired = "0" }
        // The library holds only this Book, and the turning test reads book.page from this same
        // object.
        User.clearLibrary()
        User.addBookToLibrary(book)
        file = File(app.filesDir, "9789870000011.epub")
        // Forty sentences before and after the "medio" anchor stretch chapter one over several
        // pages. The Medio entry therefore lands after the chapter's first page and before chapter
        // two.
        val uno = (1..40).joinToString("") { "<p>Frase $it del primer capítulo.</p>" }
        // container.xml points to OPS/book.opf. The spine orders uno before dos, and nav.xhtml
        // gives a contents tree of Uno, with Medio as its child, followed by Dos.
        val entries = mapOf(
            "META-INF/container.xml" to "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>",
            "OPS/book.opf" to "<package><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\"/><item id=\"a\" href=\"uno.xhtml\"/>" +
                "<item id=\"b\" href=\"dos.xhtml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
            "OPS/nav.xhtml" to "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"uno.xhtml\">Uno</a><ol><li><a href=\"uno.xhtml#medio\">Medio</a></li></ol></li>" +
                "<li><a href=\"dos.xhtml\">Dos</a></li></ol></nav></body></html>",
            "OPS/uno.xhtml" to "<html><body><h1>Uno</h1>$uno<p id=\"medio\">El medio.</p>$uno</body></html>",
            "OPS/dos.xhtml" to "<html><body><h1>Dos</h1><p>Un párrafo corto.</p></body></html>")
        // use closes the archive and writes its directory before any test opens the file.
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
    }

    @After
    fun close() {
        // Only a reader not yet destroyed is taken through pause, stop and destroy.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        awaitCognitoIdle()
        SessionManager.shared.closeSession()
    }

    /** Opens the reader as BookDownloadManager does once the book is activated. */
    private fun open() {
        // The reader's own Book takes the file path and the isbn. The library book's page becomes
        // its reading bookmark, so a reopen starts where the last session stopped.
        val readerBook = com.rennevio.gvreader.entities.Book(file.path, book.isbn)
        readerBook.readingInfo.readingBookmark = book.page
        // launch queues the start intent on the application, and the controller is built from that
        // intent so its extras match the app's.
        ReaderActivity.launch(app, book.title, readerBook, 0xFFFF00)
        controller = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The fragment exists before its bitmap provider does, so the wait is first on the
        // provider. It is then on the progress view turning GONE once the first pages are laid
        // out.
        idleUntil { (controller.get().supportFragmentManager.findFragmentById(R.id.container) as CustomGVReaderGUIFragment?)?.bitmapProvider != null }
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.container) as CustomGVReaderGUIFragment
        idleUntil { fragment.requireView().findViewById<View>(R.id.progress).visibility == View.GONE }
        // a touch keeps the controls on screen
        fragment.onTouchEvent(MotionEvent.ACTION_DOWN)
    }

    /** Runs the main looper (a little clock at a time) while the reader's threads work. */
    private fun idleUntil(condition: () -> Boolean) {
        // Up to 500 rounds of 20 ms sleep and 5 ms of looper clock, about 10 seconds. The
        // condition counts only after the sixth round (i > 5), so even idleUntil { true } runs the
        // looper seven times. A condition already true before an action is therefore not accepted
        // at once.
        for (i in 0 until 500) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            if (condition() && i > 5) return
        }
        throw AssertionError("timed out")
    }

    /**
     * The first entry of the page numbers the renderer shows on screen.
     */
    private fun page() = fragment.render.pageNumbersForScreen[0]

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /**
     * The seek bar's own touch listener gets a down and an up around the progress change, as in a
     * drag. The wait then checks both the page and the progress spinner.
     */
    private fun goTo(page: Int) {
        val seekBar = view<SeekBar>(R.id.seekbar)
        val touch = shadowOf(seekBar).onTouchListener
        touch.onTouch(seekBar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        seekBar.progress = page
        touch.onTouch(seekBar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idleUntil { page() == page && view<View>(R.id.progress).visibility == View.GONE }
    }

    /** Long-presses the first word of the page and returns its text. */
    private fun select(): String {
        // The rectangle under the point halfway across and a third of the way down the reader view
        // is taken as the word, and its centre gets the long press.
        val word = fragment.render.getRectByPoint(fragment.readerView.width / 2f, fragment.readerView.height / 3f)[0]
        fragment.NormalGestureDetector().onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, word.centerX(), word.centerY(), 0))
        // A long press must show the highlight buttons and set the fragment's current highlight.
        assertEquals(View.VISIBLE, fragment.highlightButtons!!.visibility)
        return fragment.highlight!!.text
    }

    @Test
    fun turnsPagesSeeksSwitchesOneOrTwoPagesAndReopensWhereItWas() {
        open()
        val pages = fragment.getPageCount()
        // More than four pages are needed so that goTo(4) exists.
        assertTrue(pages > 4)
        view<ImageButton>(R.id.seekForwardBtn).performClick()
        idleUntil { page() == 1 }
        val width = controller.get().windowManager.defaultDisplay.width.toFloat()
        // A tap 10 pixels from the right edge turns forward one page.
        fragment.NormalGestureDetector().onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width - 10, 200f, 0))
        idleUntil { page() == 2 }
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        // A fling with negative x velocity turns forward one page.
        fragment.NormalGestureDetector().onFling(e, e, -2000f, 0f)
        idleUntil { page() == 3 }
        // The volume-up key turns back one page.
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        idleUntil { page() == 2 }
        view<ImageButton>(R.id.seekBackwardBtn).performClick()
        idleUntil { page() == 1 }

        goTo(4)
        // The label shows the page counted from one with an integer percentage. For index 4 of,
        // say, 20 pages it reads "5 de 20 (25%)", since 5 * 100 / 20 = 25.
        idleUntil { view<TextView>(R.id.readersPageNumberLbl).text == "5 de $pages (${5 * 100 / pages}%)" }
        assertEquals(4, view<SeekBar>(R.id.seekbar).progress)
        // The library book gets the location of page 4, which open uses as the bookmark on the
        // reopen below.
        idleUntil { book.page == fragment.render.getLocationFromPage(4) }

        // The screen mode button switches to two pages and landscape, with the format's width 2. A
        // second click brings the width back to 1.
        view<ImageButton>(R.id.screenModeBtn).performClick()
        assertEquals(2, fragment.book.format.screenWidth)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().requestedOrientation)
        idleUntil { view<View>(R.id.progress).visibility == View.GONE }
        view<ImageButton>(R.id.screenModeBtn).performClick()
        assertEquals(1, fragment.book.format.screenWidth)

        controller.pause().stop().destroy()
        // Reopening from the stored bookmark must land on page 4 again.
        open()
        idleUntil { page() == 4 }
    }

    @Test
    fun goesToTheEntriesOfTheContents() {
        open()
        view<ImageButton>(R.id.tocBtn).performClick()
        assertTrue(fragment.tocPopup!!.isShowing)
        var list = fragment.tocPopup!!.contentView.findViewById<ExpandableListView>(R.id.lvExp)
        // The second top-level entry's bookmark is turned into a page. The adapter's group text is
        // the title and "Página n", joined by "|".
        val dos = fragment.render.getPageFromLocation(fragment.render.toc.subItems[1].bookmark.default).toInt()
        assertEquals("Dos|Página $dos", list.expandableListAdapter.getGroup(1))

        list.expandableListAdapter.getGroupView(1, false, null, list).findViewById<TextView>(R.id.lblListHeader).performClick()
        // Clicking a group header closes the popup before the jump.
        assertFalse(fragment.tocPopup!!.isShowing)
        idleUntil { page() == dos }

        view<ImageButton>(R.id.tocBtn).performClick()
        list = fragment.tocPopup!!.contentView.findViewById(R.id.lvExp)
        // Group 0 is expanded so that its child row exists. The child label is indented with eight
        // spaces, and flat position 1, the row after group 0, is Medio.
        list.expandGroup(0)
        val child = list.expandableListAdapter.getChildView(0, 0, true, null, list)
        assertEquals("        Medio", child.findViewById<TextView>(R.id.lblListItem).text)
        list.performItemClick(child, 1, 0)
        val medio = fragment.render.getPageFromLocation(fragment.render.toc.subItems[0].subItems[0].bookmark.default).toInt()
        idleUntil { page() == medio }
        // Medio lies inside chapter one: after its first page and before Dos.
        assertTrue(medio in 1 until dos)
    }

    @Test
    fun highlightsAndWritesNotesAndDeletesThem() {
        open()
        // a bookmark of the account stored without a text, ahead of the highlights
        Highlight.add(Highlight().apply { type = "b"; idBook = book.isbn; name = "Marca" })
        val text = select()
        // Saving puts the selected text first in the book's highlight list. It then reaches
        // Highlight and the Cognito "bookmarks" dataset off the main thread, hence the wait.
        fragment.highlightButtons!!.findViewById<View>(R.id.btn_text_mark_save).performClick()
        assertEquals(text, fragment.book.readingInfo.highlightList[0].text)
        idleUntil { Highlight.getHighlights().any { it.text == text && it.idBook == book.isbn } && stored(text) }

        goTo(2)
        val noted = select()
        fragment.highlightButtons!!.findViewById<View>(R.id.btn_notes_save).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        val accept = popup.findViewById<Button>(R.id.positiveButton)
        // The note's accept button is dimmed to 0.4 alpha while the input is empty and goes to
        // full alpha once text is entered.
        assertEquals(0.4f, accept.alpha)
        popup.findViewById<EditText>(R.id.etInput).setText("Mi nota")
        assertEquals(1f, accept.alpha)
        accept.performClick()
        // The note's title is stored with a "- " prefix.
        assertEquals("- Mi nota", fragment.book.readingInfo.highlightList[1].title)
        idleUntil { Highlight.getHighlights().any { it.text == noted && it.name == "- Mi nota" } }

        view<ImageButton>(R.id.marksBtn).performClick()
        val lists = fragment.notesPopup!!.contentView
        val notes = lists.findViewById<ListView>(R.id.notes_list)
        // The marks popup opens on the notes list, which holds the one note; the highlights tab
        // makes its list visible and hides the notes.
        assertEquals(View.VISIBLE, notes.visibility)
        assertEquals(1, notes.adapter.count)
        lists.findViewById<LinearLayout>(R.id.highlights_btn).performClick()
        val highlights = lists.findViewById<ListView>(R.id.highlights_list)
        assertEquals(View.VISIBLE, highlights.visibility)
        assertEquals(View.INVISIBLE, notes.visibility)
        // Deleting the plain highlight leaves only the note in the book's list. Its record leaves
        // the dataset while the note's record stays.
        highlights.adapter.getView(0, null, highlights).findViewById<View>(R.id.delete_bookmark_item).performClick()
        assertEquals(listOf("- Mi nota"), fragment.book.readingInfo.highlightList.map { it.title })
        assertEquals(0, highlights.adapter.count)
        idleUntil { !stored(text) && stored(noted) && Highlight.getHighlights().none { it.text == text } }
    }

    /** Whether the "bookmarks" dataset holds a highlight of the text. */
    private fun stored(text: String) =
        CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks").allRecords.any { it.value?.contains("\"text\":\"$text\"") == true }

    @Test
    fun listsTheMarksAndGoesToOne() {
        open()
        // The highlight goes on page 3, then the reader returns to page 0 so the jump has
        // somewhere to go.
        goTo(3)
        select()
        fragment.highlightButtons!!.findViewById<View>(R.id.btn_text_mark_save).performClick()
        goTo(0)

        // The bookmarks button opens the same notes popup.
        view<ImageButton>(R.id.bookmarksBtn).performClick()
        assertTrue(fragment.notesPopup!!.isShowing)
        val lists = fragment.notesPopup!!.contentView
        lists.findViewById<LinearLayout>(R.id.highlights_btn).performClick()
        val highlights = lists.findViewById<ListView>(R.id.highlights_list)
        assertEquals(1, highlights.adapter.count)
        highlights.performItemClick(highlights.adapter.getView(0, null, highlights), 0, 0)
        // Choosing an item closes the popup and jumps to the highlight's page.
        assertFalse(fragment.notesPopup!!.isShowing)
        idleUntil { page() == 3 }
    }

    @Test
    fun changesFontMarginsBrightnessAndNightModeAndKeepsThem() {
        open()
        view<ImageButton>(R.id.toolsMenuBtn).performClick()
        // The tools button swaps the main controls for the tools controls.
        assertEquals(View.VISIBLE, view<View>(R.id.toolsControls).visibility)
        assertEquals(View.GONE, view<View>(R.id.mainControls).visibility)
        val pages = fragment.render.getPagesCount()

        // The starting size is 40. One minus click gives 30 with a different page count, one plus
        // restores the original count, and another plus gives 50.
        view<ImageButton>(R.id.minusFontSizeBtn).performClick()
        idleUntil { fragment.render.getPagesCount() < pages && SessionManager.shared.readingFontSize == 30 }
        view<ImageButton>(R.id.plusFontSizeBtn).performClick()
        idleUntil { fragment.render.getPagesCount() == pages }
        view<ImageButton>(R.id.plusFontSizeBtn).performClick()
        idleUntil { fragment.render.getPagesCount() > pages && SessionManager.shared.readingFontSize == 50 }

        view<ImageButton>(R.id.margin20Btn).performClick()
        // The 20 margin setting becomes a Rect of 100 on every side in the book's reading info,
        // and 20 is kept in SessionManager.
        assertEquals(Rect(100, 100, 100, 100), fragment.book.readingInfo.margins)
        assertEquals(20, SessionManager.shared.readingMargins)
        // the bar and the labels count the pages of the layout shown
        val counted = { fragment.getPageCount() == fragment.render.getPagesCount() &&
            view<TextView>(R.id.readersPageNumberLbl).text.contains(" de ${fragment.render.getPagesCount()} ") }
        // Kept as a lambda so the same check runs again after the reopen.
        idleUntil(counted)

        // Brightness bar progress 70 is stored as 0.7 and applied as the window's
        // screenBrightness.
        view<SeekBar>(R.id.brightnessBar).progress = 70
        idleUntil { SessionManager.shared.readingBrightness == 0.7f }
        assertEquals(0.7f, controller.get().window.attributes.screenBrightness)

        view<ImageButton>(R.id.nightModeBtn).performClick()
        // Night mode turns on in the reader view and is kept in SessionManager.
        assertTrue(fragment.readerView.isNightModeEnabled)
        idleUntil { SessionManager.shared.readingNightMode }

        controller.pause().stop().destroy()
        // After the reopen, each setting is read back: font 50, the margins and brightness 70. The
        // chosen margin button shows at alpha 255 and the other at 127, and the night mode button
        // is disabled while night mode is on.
        open()
        assertEquals(50f, fragment.book.readingInfo.fontSize)
        assertEquals(Rect(100, 100, 100, 100), fragment.book.readingInfo.margins)
        idleUntil(counted)
        assertEquals(70, view<SeekBar>(R.id.brightnessBar).progress)
        assertEquals(255, view<ImageButton>(R.id.margin20Btn).imageAlpha)
        assertEquals(127, view<ImageButton>(R.id.margin0Btn).imageAlpha)
        assertTrue(fragment.readerView.isNightModeEnabled)
        assertFalse(view<ImageButton>(R.id.nightModeBtn).isEnabled)
    }

    @Test
    fun offersTheSubscriptionAtTheEndOfASampleAndMarksAFullBookAsFinished() {
        book.sample = "1"
        open()
        // A sample shows the subscribe section, and its button starts SubscriptionActivity.
        assertEquals(View.VISIBLE, view<View>(R.id.sampleSection).visibility)
        view<Button>(R.id.btnSampleSubscribe).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        goTo(fragment.getPageCount() - 1)
        // Reaching a sample's last page also starts SubscriptionActivity; that start is posted, so
        // the wait uses peek to leave the intent queued.
        idleUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        // With sample cleared, the same book counts as a full book from here on.
        book.sample = null
        val listener = Finished()
        // The listener is registered only around the finishing checks.
        EventBus.getDefault().register(listener)
        goTo(0)
        // 90 % of the pages shown is not finished yet
        goTo(fragment.render.getPagesCount() * 9 / 10 - 1)
        // idleUntil { true } still runs seven looper rounds, so an event from that page would have
        // arrived.
        idleUntil { true }
        assertEquals(emptyList<Book>(), listener.books)
        goTo(fragment.getPageCount() - 1)
        // The last page of a full book posts MarkBookAsFinishedEvent carrying this Book.
        idleUntil { listener.books == listOf(book) }
        EventBus.getDefault().unregister(listener)
    }

    @Test
    fun aReadingSessionReachesTheServer() {
        com.evlalio.leamos.screens.signIn()
        open()
        // Pausing after opening ends a reading session. The server's activity list is then polled
        // until it holds this isbn.
        controller.pause()
        controller.resume()
        idleUntil { com.evlalio.leamos.screens.serverGet("v1/activity").contains("\"isbn\":\"9789870000011\"") }
        // The first activity item is the reading session; start must not come after end.
        val session = org.json.JSONObject(com.evlalio.leamos.screens.serverGet("v1/activity")).getJSONArray("items").getJSONObject(0)
        assertEquals("reading", session.getString("type"))
        assertTrue(session.getString("start") <= session.getString("end"))
    }

    /**
     * EventBus calls onEvent for each MarkBookAsFinishedEvent posted while this object is
     * registered; books keeps the events' books in order.
     */
    class Finished {
        val books = ArrayList<Book>()
        fun onEvent(event: MarkBookAsFinishedEvent) { books.add(event.book) }
    }

    /**
     * Robolectric hands an ordered broadcast its result when it is sent, so two sent in a row to one
     * receiver clash ("Broadcast already finished"); a device delivers them in turn, as plain
     * broadcasts are here. The reader sends its analytics to AnalyticsReceiver as ordered broadcasts.
     */
    @Implements(className = "android.app.ContextImpl")
    class InTurnOrderedBroadcasts : ShadowContextImpl() {
        /**
         * RealObject gives the ContextImpl this shadow belongs to, so the broadcast goes through
         * the real context.
         */
        @RealObject
        private lateinit var real: Context

        /**
         * Forwards to the real context's sendBroadcast with the same receiver permission.
         */
        @Implementation
        override fun sendOrderedBroadcast(intent: Intent, receiverPermission: String?) = real.sendBroadcast(intent, receiverPermission)
    }
}
