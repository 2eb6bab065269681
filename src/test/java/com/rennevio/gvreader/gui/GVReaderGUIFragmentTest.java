/*
 * Opens a generated two-chapter EPUB in the reader fragment, hosted by a bare FragmentActivity.
 * Native graphics mode makes rendered pages hold real pixels. makeBook zips the container,
 * package, nav and both chapters into the files dir, and open adds the fragment with commitNow.
 * settle then lets worker threads and main-looper posts finish, and it is called again after every
 * action that renders. The tests use the fragment's package-visible fields (render, seek bar,
 * views, book) to check paging, the slider, contents, search, highlights with notes, and settings
 * kept in the reading info. popupList reads the latest popup's list, and currentPage reads the
 * first page shown.
 */
package com.rennevio.gvreader.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.rennevio.gvreader.R;
import com.rennevio.gvreader.entities.Book;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.SearchMatch;
import com.rennevio.gvreader.entities.TOCItem;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GVReaderGUIFragmentTest {
    Application app;
    FragmentActivity activity;
    GVReaderGUIFragment fragment;

    /** A two-chapter EPUB: "Uno" runs over several pages and names a whale once; "Dos" is short. */
    static File makeBook(File dir) throws Exception {
        StringBuilder uno = new StringBuilder();
        // 40 paragraphs make the first chapter span several pages. Only sentence 30 gets the whale
        // clause, so a search finds exactly one match.
        for (int i = 1; i <= 40; i++) {
            uno.append("<p>Frase ").append(i).append(i == 30 ? " donde nada una ballena" : "").append(" del primer capítulo.</p>");
        }
        // Each pair is an entry path and its text. The container points to OPS/book.opf, whose
        // spine orders uno then dos. The nav lists two entries, the second pointing at the anchor
        // fin in the short chapter.
        String[][] entries = {
            {"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>"},
            {"OPS/book.opf", "<package><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\"/><item id=\"a\" href=\"uno.xhtml\"/>"
                + "<item id=\"b\" href=\"dos.xhtml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>"},
            {"OPS/nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"uno.xhtml\">Uno</a></li>"
                + "<li><a href=\"dos.xhtml#fin\">Dos</a></li></ol></nav></body></html>"},
            {"OPS/uno.xhtml", "<html><body><h1>Uno</h1>" + uno + "</body></html>"},
            {"OPS/dos.xhtml", "<html><body><h1>Dos</h1><p>Un párrafo corto.</p><p id=\"fin\">El final del libro.</p></body></html>"}};
        File book = new File(dir, "libro.epub");
        // try-with-resources closes the zip, which writes its central directory. Without the close
        // the file would not read as an archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return book;
    }

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = GVReaderGUIFragment.newInstance(new Book(makeBook(app.getFilesDir()).getPath(), "libro-1"));
        // commitNow attaches the fragment synchronously, so its view exists when settle runs.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
    }

    /** Lets the fragment's worker threads finish and runs what they posted. */
    void settle() throws InterruptedException {
        // Eight rounds of 40 ms real sleep and 100 ms of looper time give about 320 ms for worker
        // threads and 800 ms of simulated clock for posted work.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    View button(int id) {
        return fragment.getView().findViewById(id);
    }

    ListView popupList() {
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        // Returns null when the latest popup's content is not a list, so a caller fails at its
        // first use.
        return content instanceof ListView ? (ListView) content : null;
    }

    int currentPage() {
        // Page numbers are zero-based: page 0 is what the seek bar shows as "1 / n".
        return fragment.render.getPageNumbersForScreen()[0];
    }

    @Test
    public void opensTheBookOnItsFirstPageDrawnAsText() {
        int pages = fragment.render.getPagesCount();
        // More than two pages confirms the long first chapter is split across pages, and the
        // fragment reports the same count as the renderer.
        assertTrue(pages > 2);
        assertEquals(pages, fragment.getPageCount());
        assertEquals("1 / " + pages, fragment.seekBarText.getText().toString());
        Bitmap page = fragment.bitmapProvider.getCurrentPage().bitmap;
        int dark = 0;
        // Every second pixel in both directions is sampled, and a red channel below 128 counts as
        // dark. More than 50 dark samples shows that text was drawn.
        for (int y = 0; y < page.getHeight(); y += 2) {
            for (int x = 0; x < page.getWidth(); x += 2) {
                if (Color.red(page.getPixel(x, y)) < 128) dark++;
            }
        }
        assertTrue(dark > 50);
    }

    @Test
    public void pagesForwardAndBack() throws Exception {
        // An inner-class instance bound to this fragment, so its gestures act on the same
        // renderer.
        GVReaderGUIFragment.NormalGestureDetector gestures = fragment.new NormalGestureDetector();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0);
        // A leftward fling, from x 200 to 20 with velocity -2000, turns to the next page and
        // reports the gesture as handled.
        assertTrue(gestures.onFling(down, up, -2000, 0));
        settle();
        assertEquals(1, currentPage());
        assertEquals("2 / " + fragment.getPageCount(), fragment.seekBarText.getText().toString());
        // Swapping the events and using a positive velocity flings right and goes back to page 0.
        gestures.onFling(up, down, 2000, 0);
        settle();
        assertEquals(0, currentPage());
    }

    @Test
    public void goesToAPageWithTheSlider() throws Exception {
        // Setting the progress alone does not turn the page. The jump happens when the touch
        // listener receives ACTION_UP, as at the end of a drag.
        fragment.seekBar.setProgress(2);
        shadowOf(fragment.seekBar).getOnTouchListener().onTouch(fragment.seekBar,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        assertEquals(2, currentPage());
        String location = fragment.render.getCurrentBookmark();
        assertEquals(2, (int) fragment.render.getPageFromLocation(location));
        fragment.render.gotoBookmark(fragment.render.getLocationFromPage(0));
        // Jumping to page 0 and back to the saved bookmark must restore exactly the same location.
        fragment.render.gotoBookmark(location);
        assertEquals(location, fragment.render.getCurrentBookmark());
    }

    @Test
    public void opensTheContentsAndGoesToAnEntry() throws Exception {
        button(R.id.btn_toc).performClick();
        ListView list = popupList();
        assertEquals(2, list.getAdapter().getCount());
        TOCItem dos = (TOCItem) list.getAdapter().getItem(1);
        assertEquals("Dos", dos.getText());
        // "Dos" links to the anchor near the end of the short last chapter, which lands on the
        // book's last page.
        list.performItemClick(null, 1, 1);
        settle();
        assertEquals(fragment.render.getPagesCount() - 1, currentPage());
    }

    @Test
    public void searchesAndGoesToAResult() throws Exception {
        ((EditText) button(R.id.search_text)).setText("BALLENA");
        button(R.id.btn_search).performClick();
        settle();
        ListView list = popupList();
        assertEquals(1, list.getAdapter().getCount());
        SearchMatch match = (SearchMatch) list.getAdapter().getItem(0);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textLine);
        // The result row shows the match with its surrounding words.
        assertTrue(row.getText().toString().contains("nada una ballena del"));
        list.performItemClick(null, 0, 0);
        settle();
        assertEquals(match.getPage(), currentPage());
        // Sentence 30 lies past the first page, so the match page is above 0, and clicking the
        // result goes to that page.
        assertTrue(match.getPage() > 0);
    }

    @Test
    public void addsAndRemovesAHighlight() throws Exception {
        // The box of the text at point (40, 60), and the long press goes to its centre.
        RectF first = fragment.render.getRectByPoint(40, 60)[0];
        fragment.new NormalGestureDetector().onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY(), 0));
        // A long press selects a single word and paints it in the fragment's highlight colour.
        assertEquals("Frase", fragment.getHighlight().text);
        int id = fragment.getHighlight().index;
        assertEquals(fragment.highlightColor, fragment.render.getHighlightColor(id));

        // drags the end marker down to the "3" of the next line
        float handle = app.getResources().getDrawable(R.drawable.text_select_handle_right_material).getIntrinsicHeight() / 2f;
        float x = first.left + 6.5f * first.width(), y = first.centerY() + first.height() + handle;
        // The drag starts on the end marker, at the bottom of the first line four box widths in.
        fragment.highlightView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first.left + 4 * first.width(), first.bottom, 0));
        fragment.highlightView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
        fragment.highlightView.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Frase 2 del primer capítulo. Frase 3", fragment.getHighlight().text);
        // The highlight action buttons are shown once the drag ends.
        assertEquals(View.VISIBLE, fragment.highlightButtons.getVisibility());

        fragment.highlightButtons.findViewById(R.id.btn_highlight_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Nota");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving completes on the main looper, so it is idled before the reading info is read.
        shadowOf(Looper.getMainLooper()).idle();
        HighlightItem saved = fragment.book.getReadingInfo().getHighlightList().get(0);
        assertEquals("Nota", saved.getTitle());
        assertEquals("Frase 2 del primer capítulo. Frase 3", saved.getText());

        button(R.id.btn_highlight).performClick();
        ListView list = popupList();
        // The delete button in the first row of the highlight list removes both the saved item and
        // its painted colour.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        assertTrue(fragment.book.getReadingInfo().getHighlightList().isEmpty());
        // A colour of 0 at the highlight's index shows that nothing is painted there anymore.
        assertEquals(0, fragment.render.getHighlightColor(fragment.getHighlight().index));
    }

    @Test
    public void keepsItsSettings() throws Exception {
        int pages = fragment.render.getPagesCount();
        // A larger font reflows the book into more pages, and the size is stored in the book's
        // reading info.
        fragment.setFontSize(24);
        settle();
        assertEquals(24f, fragment.book.getReadingInfo().getFontSize(), 0);
        assertTrue(fragment.render.getPagesCount() > pages);

        ((android.widget.ToggleButton) button(R.id.btn_night)).performClick();
        assertTrue(fragment.book.getReadingInfo().isNightMode());
        assertTrue(fragment.readerView.isNightModeEnabled());

        fragment.setBrightness(0.5f);
        // The brightness reaches the host window's attributes only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, fragment.book.getReadingInfo().getBrightness(), 0);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0);
    }
}
