package com.evlalio.leamos.utils.Network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlalio.leamos.Leamos;
import com.evlalio.leamos.R;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.events.events.BookActivatedEvent;
import com.evlalio.leamos.events.events.BookCanceledEvent;
import com.evlalio.leamos.events.events.BookDownloadDataLoadedEvent;
import com.evlalio.leamos.events.events.BookDownloadProgressEvent;
import com.evlalio.leamos.events.events.BookDownloadedEvent;
import com.evlalio.leamos.events.events.BookFulfillFailedEvent;
import com.evlalio.leamos.events.events.BookReadyForDownloadEvent;
import com.evlalio.leamos.events.events.BookRequestReceivedEvent;
import com.evlalio.leamos.events.events.BookRequestedEvent;
import com.evlalio.leamos.events.events.LibraryRefreshedEvent;
import com.evlalio.leamos.events.interfaces.BookDownloadListener;
import com.evlalio.leamos.models.Book;
import com.evlalio.leamos.models.Feedback;
import com.evlalio.leamos.models.Highlight;
import com.evlalio.leamos.models.MyBook;
import com.evlalio.leamos.models.User;
import com.evlalio.leamos.reader.ReaderActivity;
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.LogError;
import com.evlalio.leamos.utils.NavigationUtils;
import com.evlalio.leamos.utils.SessionManager;
import com.rennevio.gvreader.GVReaderService;
import com.rennevio.gvreader.entities.ReadingInfo;
import com.rennevio.gvreader.entities.TOCItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Takes a book from "read" to the reader. resolve() asks for a loan when the user has no download
 * link for the book (the link then comes with the library, User.refreshBookFromLibrary), downloads
 * the file from the link (an ACSM licence for DRM books), has GVReaderService fulfil a licence, and
 * opens ReaderActivity once the book is activated (BookActivatedEvent). Audiobooks go to the
 * player. It also returns loans, deletes downloaded books and loads book metadata. One instance
 * lives with the main screen (init/destroy); the paths of the fulfilled books are kept in the
 * "downloads" preferences by ISBN.
 */
public class BookDownloadManager implements BookDownloadListener {

    private static final String PREFS_DOWNLOADS = "downloads";
    /**
     * The reader's default highlight colour, 0xFFFF00.
     */
    private static final int HIGHLIGHT_COLOR = 16776960;

    private static BookDownloadManager instance;

    private final Activity mActivity;
    private boolean mErrorActivating = false;
    /**
     * The book waiting for its download link from the library.
     */
    private Book mPendingBook;

    private BookDownloadManager(Activity activity) {
        mActivity = activity;
    }

    public static void init(Activity activity) {
        destroy();
        instance = new BookDownloadManager(activity);
        EventBus.getDefault().register(instance);
    }

    public static void destroy() {
        if (instance != null && EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        instance = null;
    }

    public static BookDownloadManager getInstance() {
        return instance;
    }

    public void setErrorActivating(boolean errorActivating) {
        mErrorActivating = errorActivating;
    }

    // **********************************************************************************************
    // OPEN A BOOK
    // **********************************************************************************************

    public void resolve(Book book) {
        User.setCurrentBook(book);
        // The reader account could not be activated on this device (too many activations)
        if (mErrorActivating) {
            toast(R.string.error_too_many_activations);
            EventDispatcher.fulfillFailed();
            return;
        }

        String isbn = isbnOf(book);
        // The book joins the recently opened ones (lastOpenBooks), which the homes and the library list
        if (isbn != null) MyBook.newInstanceFromBook(book).save();
        // with its title, author, format and type (bookStatus), which the rebuilt lists read; a saved
        // record, with its reading position, is kept
        if (isbn != null && CognitoSyncClientManager.getInstance().openOrCreateDataset("bookStatus").get(isbn) == null) {
            Book.persistBook(book);
        }
        Book libraryBook = isbn != null ? User.getBookByIsbn(isbn) : null;
        // The loan is the signed-in user's library's: a book that User kept from an earlier session
        // can hold another user's link
        if (libraryBook == null) {
            book.setLink(null);
        } else if (book.getLink() == null && libraryBook.getLink() != null) {
            copyLoan(libraryBook, book);
        }

        if (book.isAudiobook()) {
            if (book.getLink() != null) {
                NavigationUtils.showPlayFragment(mActivity);
            } else {
                request(book);
            }
            return;
        }

        String path = getDownloadedFile(isbn);
        if (path != null) {
            EventDispatcher.bookActivated(isbn, path);
        } else if (book.getLink() != null) {
            download(book);
        } else {
            request(book);
        }
    }

    /**
     * The loan could not be used (expired, not on record, fulfilled by another user): the local
     * copy and the loan data go, and a new loan is requested.
     */
    public void reloan(Book book) {
        deleteBook(book);
        removeLoan(book);
        User.removeBookFromLibrary(book);
        resolve(book);
    }

    /**
     * POST {isbn, catalogitem_id}: the answer {job_id, status, delivery_id} marks the loan as
     * requested; its link then comes with the library.
     */
    private void request(final Book book) {
        final long time = new Date().getTime();
        EventDispatcher.bookRequested(book);
        new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getBookRequestUrl());
                try {
                    JSONObject json = new JSONObject();
                    json.put("isbn", isbnOf(book));
                    json.put("catalogitem_id", book.getCatalogItemId());
                    params.setPlainBody(json.toString());
                } catch (Exception e) {
                    EventsManager.log(e);
                }
                httpRequester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
                httpRequester.post(params);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                String response = httpRequester.getResponse();
                int status = httpRequester.getStatusCode();
                try {
                    if ((status == 200 || status == 201) && response != null) {
                        JSONObject json = new JSONObject(response);
                        book.setJobId(json.optString(Book.JSON_BOOK_JOB_ID, null));
                        book.setJobStatus(json.optString(Book.JSON_BOOK_JOB_STATUS, null));
                        EventsManager.logGetJobID(true, time, book, null);
                        if (json.has(Book.JSON_BOOK_DELIVERY_ID)) {
                            book.setDeliveryId(json.getString(Book.JSON_BOOK_DELIVERY_ID));
                            EventsManager.logGetDeliveryID(true, time, book, null);
                        }
                        EventDispatcher.bookRequestReceived(book);
                        mPendingBook = book;
                        User.refreshBookFromLibrary(mActivity, book);
                        return;
                    }
                    String message = response != null ? new JSONObject(response).optString("message") : "";
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, R.string.error_connect, Toast.LENGTH_LONG).show();
                    }
                    EventsManager.logGetJobID(false, time, book, new LogError(status, message));
                } catch (Exception e) {
                    EventsManager.logGetJobID(false, time, book, new LogError(status, e.getMessage()));
                }
                EventDispatcher.fulfillFailed();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The library now holds the requested book, with its link.
     */
    public void onEvent(LibraryRefreshedEvent event) {
        Book book = mPendingBook;
        Book refreshed = event.getBook();
        if (book == null || refreshed == null || refreshed.getItemUpc() == null
                || !refreshed.getItemUpc().equals(isbnOf(book))) {
            return;
        }
        mPendingBook = null;
        copyLoan(refreshed, book);
        if (book.getLink() == null) {
            EventDispatcher.fulfillFailed();
        } else if (book.isAudiobook()) {
            NavigationUtils.showPlayFragment(mActivity);
        } else {
            download(book);
        }
    }

    /**
     * Downloads the link into Book.downloadPath, then fulfils it (DRM) or opens it.
     */
    private void download(final Book book) {
        final long time = new Date().getTime();
        EventDispatcher.bookReadyForDownload(book);
        new Thread(() -> {
            final String isbn = isbnOf(book);
            File file = new File(book.getDownloadPath());
            HttpURLConnection connection = null;
            try {
                file.getParentFile().mkdirs();
                connection = (HttpURLConnection) new URL(book.getLink()).openConnection();
                connection.setRequestProperty("Authorization", SessionManager.Companion.getShared().getAccessToken());
                connection.setRequestProperty("User-Agent", "Leamos-Android");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + status);
                }
                long total = connection.getContentLength();
                long read = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        read += count;
                        if (total > 0) {
                            EventDispatcher.bookDownloadProgress(book, 100.0 * read / total);
                        }
                    }
                }
            } catch (Exception e) {
                file.delete();
                LogError error = new LogError(-1, String.valueOf(e.getMessage()));
                if (book.hasDRM()) {
                    EventsManager.logGetACSM(false, time, book, error);
                } else {
                    EventsManager.logGetBookFile(false, time, book, error);
                }
                toast(R.string.error_connect);
                EventDispatcher.fulfillFailed();
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            EventDispatcher.bookDownloaded(book);
            if (book.hasDRM()) {
                EventsManager.logGetACSM(true, time, book, null);
                // The reader account's password is the user's token, as in User.activate
                GVReaderService.fulfill(mActivity, GVReaderService.Provider.BajaLibros, User.getEmail(),
                        SessionManager.Companion.getShared().getIdToken(), file.getAbsolutePath(), isbn);
            } else {
                EventsManager.logGetBookFile(true, time, book, null);
                new Handler(Looper.getMainLooper()).post(() -> EventDispatcher.bookActivated(isbn, file.getAbsolutePath()));
            }
        }).start();
    }

    /**
     * The book file is ready (fulfilled, or downloaded without DRM): the reader opens it where the
     * user left it, with the user's highlights and bookmarks.
     */
    @Override
    public void onEvent(BookActivatedEvent event) {
        String isbn = event.getBookId();
        String path = event.getBookPath();
        if (isbn == null || path == null) {
            return;
        }
        prefs().edit().putString(isbn, path).apply();

        Book book = User.getBookByIsbn(isbn);
        Book current = User.getCurrentBook();
        if (current != null && isbn.equals(isbnOf(current))) {
            book = current;
        }
        if (book == null) {
            book = new Book();
            book.setIsbn(isbn);
        }

        com.rennevio.gvreader.entities.Book readerBook = new com.rennevio.gvreader.entities.Book(path, isbn);
        ReadingInfo readingInfo = readerBook.getReadingInfo();
        readingInfo.setReadingBookmark(book.getPage());
        readingInfo.setSelectionList(Highlight.getHighlightItems(book));
        for (TOCItem bookmark : Highlight.getBookmarkItems(book)) {
            readingInfo.addBookmarkItem(bookmark);
        }

        EventsManager.logStartedReader(true, book, null);
        ReaderActivity.launch(mActivity, book.getTitle(), readerBook, HIGHLIGHT_COLOR);
    }

    @Override
    public void onEvent(BookFulfillFailedEvent event) {
        mPendingBook = null;
    }

    @Override
    public void onEvent(BookCanceledEvent event) {
        mPendingBook = null;
    }

    @Override
    public void onEvent(BookDownloadProgressEvent event) {
    }

    @Override
    public void onEvent(BookDownloadDataLoadedEvent event) {
    }

    @Override
    public void onEvent(BookRequestedEvent event) {
    }

    @Override
    public void onEvent(BookReadyForDownloadEvent event) {
    }

    @Override
    public void onEvent(BookRequestReceivedEvent event) {
    }

    @Override
    public void onEvent(BookDownloadedEvent event) {
    }

    // **********************************************************************************************
    // RETURN A BOOK
    // **********************************************************************************************

    /**
     * Returns the loan of an e-book: the reader returns the DRM loan (GVReaderService answers with
     * a "loan returned" broadcast, on which ReaderReceiver sends the return feedback, which needs
     * the book still in the library, and then takes it out); without a DRM loan the feedback is
     * sent here.
     */
    public void returnBook(Book book) {
        // a return starts from a clear feedback, as a finish does (a finish just before left "2" there)
        Feedback.clear();
        Feedback.getFeedback().setBookId(isbnOf(book));
        deleteBook(book);
        if (book.getLoanId() != null) {
            GVReaderService.returnLoan(mActivity, book.getLoanId());
        } else {
            Feedback.getFeedback().setReturnError("0");
            Feedback.sendFeedback(mActivity, book);
            returnItem(book);
        }
    }

    /**
     * Takes the book out of the user's library, with its loan data and its record among the
     * recently opened ones (BookReturnedEvent); a finished book keeps its backdated record, which
     * the finished lists read.
     */
    public static void returnItem(Book book) {
        User.removeBookFromLibrary(book);
        removeLoan(book);
        if (CognitoSyncClientManager.isInit()) {
            for (MyBook opened : MyBook.getLastTwoMonthBooks(book.isFromKids())) {
                if (opened.getId().equals(isbnOf(book))) MyBook.remove(book);
            }
        }
        EventDispatcher.bookReturned(book);
    }

    // **********************************************************************************************
    // DOWNLOADED FILES
    // **********************************************************************************************

    public static void deleteBook(Book book) {
        String isbn = isbnOf(book);
        if (isbn == null) {
            return;
        }
        String path = prefs().getString(isbn, null);
        if (path != null) {
            new File(path).delete();
            prefs().edit().remove(isbn).apply();
        }
        new File(book.getDownloadPath()).delete();
    }

    /**
     * Deletes every downloaded book, e.g. before another user signs in.
     */
    public static void deleteBooks(Context context) {
        SharedPreferences downloads = context.getSharedPreferences(PREFS_DOWNLOADS, Context.MODE_PRIVATE);
        for (Object path : downloads.getAll().values()) {
            new File(String.valueOf(path)).delete();
        }
        downloads.edit().clear().apply();
        // The folder of Book.downloadPath
        File[] files = new File(Environment.getExternalStorageDirectory(), "leamos").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    // **********************************************************************************************
    // METADATA
    // **********************************************************************************************

    /**
     * Fills the book with its metadata (GET getBookInfoUrl, {books:[...]}) and keeps it in User's
     * metadata: BookMetadataEvent with the same book, or BookDoesNotExistEvent. Metadata already
     * loaded is used unless forceReload.
     */
    public void loadBookInfo(final Book book, boolean forceReload) {
        String isbn = isbnOf(book);
        if (isbn == null) {
            EventDispatcher.bookDoesNotExist(book);
            return;
        }
        Book cached = User.getMetadataByBookIsbn(isbn);
        if (!forceReload && cached != null) {
            EventDispatcher.bookMetadataLoaded(cached);
            return;
        }
        ArrayList<Book> books = new ArrayList<>();
        books.add(book);
        loadMetadata(mActivity, books, () -> {
            if (User.getMetadataByBookIsbn(isbn) == book) {
                EventDispatcher.bookMetadataLoaded(book);
            } else {
                EventDispatcher.bookDoesNotExist(book);
            }
        });
    }

    /**
     * Fills the books with their metadata in one request, then LibraryLoadedEvent with them.
     */
    public static void loadBooksInfo(final ArrayList<Book> books, boolean forceReload) {
        ArrayList<Book> missing = new ArrayList<>();
        for (Book book : books) {
            if (isbnOf(book) != null && (forceReload || User.isNotInMetadataLibrary(book))) {
                missing.add(book);
            }
        }
        if (missing.isEmpty()) {
            EventDispatcher.libraryLoaded(books);
            return;
        }
        loadMetadata(Leamos.getContext(), missing, () -> EventDispatcher.libraryLoaded(books));
    }

    private static void loadMetadata(Context context, final ArrayList<Book> books, final Runnable done) {
        final Map<String, Book> byIsbn = new HashMap<>();
        for (Book book : books) {
            byIsbn.put(isbnOf(book), book);
        }
        ApiLoader loader = new ApiLoader(context, UrlsFactory.getBookInfoUrl(TextUtils.join(",", byIsbn.keySet()))) {
            @Override
            public void onNewContent(JSONObject data) {
                JSONArray items = data.optJSONArray(Book.JSON_BOOKS);
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    Book book = item != null ? byIsbn.get(item.optString(Book.JSON_BOOK_ISBN)) : null;
                    if (book != null) {
                        book.update(item);
                        User.addBookMetadata(book);
                    }
                }
                done.run();
            }

            @Override
            public void onNewContent(JSONArray data) {
                done.run();
            }

            @Override
            public void onConnectionError(int statusCode) {
                done.run();
            }

            @Override
            public void onTokenExpired() {
                done.run();
            }
        };
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // **********************************************************************************************

    private static String isbnOf(Book book) {
        return book.getIsbn() != null ? book.getIsbn() : book.getItemUpc();
    }

    /**
     * The path of the fulfilled book, while its file is there.
     */
    private static String getDownloadedFile(String isbn) {
        String path = isbn != null ? prefs().getString(isbn, null) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    private static void copyLoan(Book from, Book to) {
        to.setLink(from.getLink());
        to.setOrderItemId(from.getOrderItemId());
        to.setExpiration(from.getExpiration());
        to.setExpired(from.getExpired());
        if (from.getLoanId() != null) to.setLoanId(from.getLoanId());
        if (from.getDeliveryId() != null) to.setDeliveryId(from.getDeliveryId());
        if (from.getDRM() != null) to.setDRM(from.getDRM());
        if (from.getFormat() != null) to.setFormat(from.getFormat());
    }

    /**
     * Book.removeLoanData stores the book in Cognito, which needs the signed-in user's client.
     */
    private static void removeLoan(Book book) {
        if (CognitoSyncClientManager.isInit()) {
            book.removeLoanData();
        } else {
            book.setLink(null);
            book.setExpired(null);
            book.setExpiration(null);
        }
    }

    private static SharedPreferences prefs() {
        return Leamos.getContext().getSharedPreferences(PREFS_DOWNLOADS, Context.MODE_PRIVATE);
    }

    private void toast(int message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show());
    }
}
