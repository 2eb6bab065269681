package com.evlalio.leamos.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evlalio.leamos.R;
import com.evlalio.leamos.models.Book;
import com.evlalio.leamos.models.Highlight;
import com.evlalio.leamos.models.User;
import com.evlalio.leamos.models.UserReadingActivity;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.Network.BookDownloadManager;
import com.evlalio.leamos.utils.SessionManager;
import com.evlalio.leamos.utils.StringUtils;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.TOCItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the reader's numeric BROADCAST_TYPE events to saved page positions, highlights, bookmarks,
 * settings and reading sessions. A Spanish description of each event is logged.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

    private final Gson gson = new Gson();
    /**
     * Locale.US keeps the digits in stored timestamps ASCII, whatever the device locale.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * This flag is per instance, while finishedAsked and readingActivity are static and shared by
     * every instance.
     */
    private boolean sampleShown = false;

    /**
     * A reading session starts on type 0 and is closed and registered on type 1.
     */
    static UserReadingActivity readingActivity;
    private static boolean finishedAsked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.rennevio.gvreader.analytics.BROADCAST_ACTION".equals(intent.getAction()))
            return;

        String isbn = intent.getStringExtra("EXTRA_ID");
        if (isbn == null)
            return;
        // ISBNs that are not among the user's books are dropped silently.
        Book book = User.getBookByIsbn(isbn);
        if (book == null)
            return;

        // A missing timestamp defaults to epoch zero.
        final long epochMillis = intent.getLongExtra("EXTRA_TIMESTAMP", 0);
        Date date = new Date(epochMillis);
        String timestamp = sdf.format(date);
        SessionManager sM = SessionManager.Companion.getShared();

        String eMsg = "";

        // A missing type gives -1, which reaches default and logs an empty message.
        switch (intent.getIntExtra("BROADCAST_TYPE", -1)) {
            case 2: // page changed by gesture
                eMsg = String.format("navegación por gesto a '%s': %s",
                        intent.getStringExtra("EXTRA_LOCATION"),
                        timestamp);
                savePage(isbn, intent.getStringExtra("EXTRA_LOCATION"), context);

                // Pages are counted only for gesture navigation, and only after a type 0 event has
                // started a session.
                if (readingActivity != null) {
                    int readingPages = readingActivity.getPages();
                    readingActivity.setPages(readingPages + 1);
                }
                break;
            case 3: // page changed by slider
                eMsg = String.format("navegación por slider a '%s': %s",
                        intent.getStringExtra("EXTRA_LOCATION"),
                        timestamp);
                String location =
                        intent.getStringExtra("EXTRA_LOCATION");
                if (readingActivity != null)
                    readingActivity.setSlider(true);

                savePage(isbn, location, context);
                break;
            case 4: // page changed by bookmark
                eMsg = String.format("navegación por bookmark a '%s': %s",
                        intent.getStringExtra("EXTRA_LOCATION"),
                        timestamp);
                savePage(isbn, intent.getStringExtra("EXTRA_LOCATION"), context);
                break;
            case 5: // highlight active

                HighlightItem activeItem = gson.fromJson(
                        intent.getStringExtra("EXTRA_HIGHLIGHT"),
                        HighlightItem.class);
                eMsg = String.format("creación de highlight '%s': %s",
                        activeItem.toString(),
                        timestamp);
                break;
            case 6: // highlight added

                HighlightItem item = gson
                        .fromJson(intent.getStringExtra("EXTRA_HIGHLIGHT"), HighlightItem.class);
                if (item == null)
                    return;

                // The same index links the book's highlight list to the stored highlight. The book
                // list is updated only for active books, but the highlight is always stored.
                String index = Highlight.getNewIndex();
                if (book.isActive())
                    book.addHighlight(index);

                Highlight highlight = new Highlight();
                highlight.setIndex(index);
                highlight.setIdBook(isbn);
                highlight.setType("h");
                highlight.setStart(item.getBookmarkFrom().getDefault());
                highlight.setStartHighlightEpubCfi(item.getBookmarkFrom().getCfi());
                highlight.setEnd(item.getBookmarkTo().getDefault());
                highlight.setEndHighlightEpubCfi(item.getBookmarkTo().getCfi());
                // Stored text is capped at 50 characters. For example, an 80-character selection
                // keeps its first 50.
                highlight.setText((item.getText().length() > 50) ? item.getText().substring(0, 50) : item.getText());
                highlight.setName((item.getTitle() != null) ? item.getTitle() : "");
                highlight.setDate(sdf.format(new Date()));
                Highlight.add(highlight);


                eMsg = String.format("highlight agregado '%s': %s",
                        item.toString(),
                        timestamp);
                break;
            case 7: // highlight deleted

                HighlightItem itemDelete = gson
                        .fromJson(intent.getStringExtra("EXTRA_HIGHLIGHT"), HighlightItem.class);
                if (itemDelete == null)
                    return;
                eMsg = String.format("highlight eliminado '%s': %s",
                        itemDelete.toString(),
                        timestamp);

                // Only text, name and type are set on the record passed to deleteHighlight.
                HighlightItem item2 = gson
                        .fromJson(intent.getStringExtra("EXTRA_HIGHLIGHT"), HighlightItem.class);
                if (item2 == null)
                    return;

                Highlight hItem2 = new Highlight();
                hItem2.setText(item2.getText());
                hItem2.setName(item2.getTitle());
                hItem2.setType("h");
                Highlight.deleteHighlight(hItem2);

                break;
            case 8: // bookmark added

                eMsg = String.format("creación de un bookmark '%s': %s",
                        gson.fromJson(intent.getStringExtra(
                                "EXTRA_BOOKMARK"),
                                TOCItem.class)
                                .toString(),
                        timestamp);
                Highlight highlighBook = new Highlight();
                String indexBook = Highlight.getNewIndex();
                highlighBook.setIndex(indexBook);
                highlighBook.setIdBook(isbn);

                // Unlike highlights, the bookmark index is added whether or not the book is
                // active.
                book.addBookmark(indexBook);

                highlighBook.setType("b");
                highlighBook.setPage(gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getBookmark().getDefault());
                highlighBook.setPaginaBookmarkEpubCfi(gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getBookmark().getCfi());
                highlighBook.setName(gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getText());
                highlighBook.setText("Bookmark: " + gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getText());
                highlighBook.setDate(sdf.format(new Date()));
                Highlight.add(highlighBook);
                break;
            case 9: // bookmark deleted
                eMsg = String.format("eliminación de un bookmark '%s': %s",
                        gson.fromJson(intent.getStringExtra(
                                "EXTRA_BOOKMARK"),
                                TOCItem.class)
                                .toString(),
                        timestamp);
                // No index is set here. The delete record carries only the book, type, page, CFI,
                // name and text.
                Highlight hlightBook = new Highlight();
                hlightBook.setIdBook(isbn);
                hlightBook.setType("b");
                hlightBook.setPage(gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getBookmark().getDefault());
                hlightBook.setPaginaBookmarkEpubCfi(gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getBookmark().getCfi());
                hlightBook.setName(gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getText());
                hlightBook.setText("Bookmark: " + gson.fromJson(
                        intent.getStringExtra("EXTRA_BOOKMARK"),
                        TOCItem.class)
                        .getText());
                hlightBook.setDate(sdf.format(new Date()));
                Highlight.deleteHighlight(hlightBook);
                break;
            case 10: // font size changed
                eMsg = String.format("tamaño de fuente %.2f: %s",
                        intent.getFloatExtra("EXTRA_FONT", 0), timestamp);
                // The float size is rounded to an int, for example 17.6 becomes 18. A missing
                // extra saves 40, while the log shows 0.
                sM.setReadingFontSize(Math.round(intent.getFloatExtra("EXTRA_FONT",
                        40)));
                break;
            case 11: // brightness changed
                eMsg = String.format("brillo: %.2f: %s",
                        intent.getFloatExtra("EXTRA_BRIGHTNESS",
                                0), timestamp);
                // A missing brightness saves 0.4, while the log shows 0.
                sM.setReadingBrightness(
                        intent.getFloatExtra("EXTRA_BRIGHTNESS", 0.4f));
                break;
            case 12: // night mode switched
                eMsg = String.format("modo noche %s: %s",
                        intent.getBooleanExtra("EXTRA_NIGHT", false)
                                ? "activado" : "desactivado",
                        timestamp);
                sM.setReadingNightMode(intent.getBooleanExtra("EXTRA_NIGHT",
                        false));
                break;
            case 13: // page changed by link
                eMsg = String.format("navegación por link a '%s': %s",
                        intent.getStringExtra("EXTRA_LOCATION"),
                        timestamp);
                savePage(isbn, intent.getStringExtra("EXTRA_LOCATION"), context);
                break;
            case 15: // processing error
                boolean isFatal =
                        intent.getBooleanExtra("EXTRA_FATAL_ERROR", false);
                eMsg = String.format("Error: %s Fatal: %b",
                        intent.getStringExtra("EXTRA_ERROR"),
                        isFatal);

                // These three codes mean the book file itself could not be processed. If the error
                // is fatal, the session ends, a toast is shown and the local book is deleted.
                if (intent.getStringExtra("EXTRA_ERROR")
                        .contains("F_PKG_ARCHIVE_ERROR") ||
                        intent.getStringExtra("EXTRA_ERROR")
                                .contains("E_PKG_XML_PARSE_ERROR") ||
                        intent.getStringExtra("EXTRA_ERROR")
                                .contains("F_PDF_T3_DOC_EXCEPTION")) {
                    EventsManager.reportCustomError(context, R.string.error_file, eMsg, book);
                    if (isFatal) {
                        EventDispatcher.readingActivityFinished();
                        Toast.makeText(context, context.getResources().getString(R.string.error_file), Toast.LENGTH_LONG).show();
                        BookDownloadManager.deleteBook(book);
                    }
                }

                if (isFatal) {
                    String message =
                            StringUtils.getErrorDescription(context, intent.getStringExtra("EXTRA_ERROR"));
                    // Errors with no known description show no toast.
                    if (message.isEmpty()) {
                        break;
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

                break;
            case 16: // out of memory
                Toast.makeText(context, context.getString(R.string.error_out_of_memory), Toast.LENGTH_LONG).show();
                EventsManager.reportCustomError(context, R.string.error_out_of_memory, "", book);
                break;
            case 14: // page loaded
                int pagesRead =
                        intent.getIntExtra("EXTRA_PAGE", 1);
                int totalPages =
                        intent.getIntExtra("EXTRA_PAGE_COUNT", 1);
                eMsg = String.format("página %d de %d",
                        pagesRead,
                        totalPages);

                if (book.isActive()) {
                    book.setPageFrom(String.valueOf(pagesRead));
                    book.setPageTo(String.valueOf(totalPages));
                }

                // Rounded to the nearest percent, for example page 57 of 60 gives 95.
                int percentage = (int) Math.round(pagesRead * 100.0 / (double) totalPages);
                if (readingActivity != null) {
                    readingActivity.setTotalPages(totalPages);
                    readingActivity.setLastPage(pagesRead);
                    try {
                        // If isFull throws, the sample flag is left as it was.
                        readingActivity.setSample(!book.isFull());
                    } catch (Exception ignored) {

                    }

                    readingActivity.setPercentage(percentage);
                }

                // The finished prompt fires once per session, because finishedAsked is reset on
                // type 0. The early return also skips the sample check and the log.
                if (!book.isSample() && percentage >= 95 && !finishedAsked) {
                    EventDispatcher.bookPageLoaded(context, book, pagesRead, totalPages);
                    finishedAsked = true;
                    return;
                }

                // A sample counts as finished when at most one page is left, and this happens once
                // per receiver instance.
                if (book.isActive() && book.isSample()
                        && (totalPages - pagesRead) <= 1
                        && !sampleShown) {
                    // The delivery id is set from the order item id before the book is persisted.
                    book.setDeliveryId(book.getOrderItemId());
                    Book.persistBook(book);
                    EventDispatcher.bookSampleFinished(context, book);
                    sampleShown = true;
                }
                break;
            case 0: // reading started
                // Clearing the flag lets a new session ask about finishing again.
                finishedAsked = false;
                eMsg = String.format("Libro visible: %s", timestamp);
                readingActivity = new UserReadingActivity();
                readingActivity.setIsbn(isbn);
                readingActivity.setStart(timestamp);
                readingActivity.setType("reading");
                readingActivity.setPages(0);
                break;
            case 1: // reading stopped
                Book.persistBook(book);

                eMsg = String.format("Libro invisible: %s", timestamp);
                // If no session was started, the failure is ignored and nothing is registered.
                try {
                    readingActivity.setEnd(timestamp);
                    EventsManager.registerActivity(context, readingActivity);
                    EventsManager.logReadBook(book, readingActivity);
                } catch (Exception ignored) {
                }
                // The sync runs 500 ms later on the looper of the thread that runs onReceive.
                new Handler().postDelayed(EventDispatcher::booksSync, 500);
                break;
            case 17: // loan id received
                String id = intent.getStringExtra("EXTRA_LOAN_ID");
                // isbn is already known to be non-null, so only emptiness is checked here.
                if (id != null && !isbn.isEmpty() && !id.isEmpty()) {
                    book.setLoanId(id);
                    Book.persistBook(book);
                }
                break;
            default:
                break;
        }

        // Every handled type is logged at error level, including those with an empty message.
        Log.e(this.getClass().getCanonicalName(), eMsg);
    }


    /**
     * location is expected to be JSON with optional "cfi" and "defaultBookmark" keys. Text that is
     * not JSON is reported and then stored as-is as the page.
     */
    private void savePage(String isbn, String location, Context context) {
        Book book = User.getBookByIsbn(isbn);
        if (book != null) {
            try {
                JSONObject rootObject = new JSONObject(location);
                if (rootObject.has("cfi")) {
                    book.setPageEpubCfi(rootObject.getString("cfi"));
                }
                if (rootObject.has("defaultBookmark")) {
                    book.setPage(rootObject.getString("defaultBookmark"));
                }
            } catch (JSONException e) {
                EventsManager.reportCustomError(context, R.string.error_save_page, e);
                book.setPage(location);
            }
        }
    }
}
