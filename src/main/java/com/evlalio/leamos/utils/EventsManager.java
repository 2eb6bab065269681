/*
 * Sends app analytics to Amplitude and delivers reading-activity records to a tracking endpoint,
 * using a Cognito Sync dataset as a fallback store. Most log helpers build an Android Bundle of
 * properties and pass it to reportEvent, which converts it to JSON, turns an initial timestamp
 * into an elapsed duration, and logs the event. The system-step helpers share the static extra
 * Bundle: a caller fills it and logSystem merges it once and then clears it, so those two steps
 * must not interleave between callers. Reader errors are saved in per-user SharedPreferences,
 * posted to an error-report URL by checkForGVReaderErrors, and cleared once a non-null response
 * arrives. registerActivity posts one reading activity, failures are stored by persistEvent keyed
 * by start time, and sendPendingEvents replays and removes them.
 */
package com.evlalio.leamos.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.google.gson.Gson;
import com.evlalio.leamos.R;
import com.evlalio.leamos.audiobook.models.UserListeningActivity;
import com.evlalio.leamos.models.Book;
import com.evlalio.leamos.models.User;
import com.evlalio.leamos.models.UserReadingActivity;
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager;
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader;
import com.evlalio.leamos.utils.Network.HttpRequester;
import com.evlalio.leamos.utils.Network.RequestParams;
import com.evlalio.leamos.utils.Network.UrlsFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the only mutable state is the initialized flag and the pending extra
 * bundle.
 */
public class EventsManager {
    /**
     * Set to true only by initialize and never reset.
     */
    private static boolean initialized = false;
    public static void initialize(Activity activity) {
        // Passes the application context and the Application rather than the Activity. Foreground
        // tracking lets the library follow the app moving to the foreground or background to
        // manage its sessions.
        Amplitude.getInstance().initialize(activity.getApplicationContext(),
                "YOUR_AMPLITUDE_API_KEY")
                .enableForegroundTracking(activity.getApplication());
        // Set only after initialization returned without throwing, so isInitialized reports true
        // only after a completed initialize call.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setUserID(String user) {
        AmplitudeClient client = Amplitude.getInstance();

        // A new session is requested when no id is set yet or the id changes. For example, a
        // current id of "a@x" and a new user of "b@x" give true, while the same id again gives
        // false and the session continues. A null user with an id already set also gives true,
        // because equals(null) is false.
        boolean newUser = client.getUserId() == null || !client.getUserId().equals(user);
        client.setUserId(user, newUser);
    }

    /**
     * Writes only to the Android debug log and sends nothing. It writes one header line and then
     * one line per stack frame. A null exception throws here, and a null message prints as "null".
     */
    public static void log(final Exception ex) {
        Log.d(EventsManager.class.getSimpleName(), "Error for " + ex.getClass().getName() +
                ":" + ex.getMessage());
        for (final StackTraceElement element: ex.getStackTrace()) {
            Log.d(EventsManager.class.getSimpleName(), element.getClassName() + "." + element.getMethodName() + "() on line " + element.getLineNumber());
        }
    }

    /**
     * Logs the exception locally first and then sends an Error event with the resource text, the
     * exception's localized message and the version code. If building the properties throws, for
     * example when getString gets an unknown resource id, a bare Error event with no properties is
     * sent instead.
     */
    public static void reportCustomError(Context context, int message, Exception ex) {
        log(ex);
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(KEY_MESSAGE, context.getString(message));
            eventProperties.put(KEY_ERROR_DETAIL, ex.getLocalizedMessage());
            // The version code is a literal here and in the Book overload below, so both places
            // must be changed together.
            eventProperties.put(KEY_APP_VERSION_CODE, 402027);
            Amplitude.getInstance().logEvent(EVENT_ERROR, eventProperties);
        } catch (Exception e) {
            Amplitude.getInstance().logEvent(EVENT_ERROR);
        }
    }

    public static void reportCustomError(Context context, int message, String error) {
        // Delegates with a null book, so no item identifiers are attached.
        reportCustomError(context, message, error, null);
    }

    /**
     * Adds item identifiers to the Error event. ISBN is preferred, and UPC is sent only when the
     * ISBN is null or empty. For example, an ISBN of "" and a UPC of "123" send ItemUPC=123. The
     * delivery id is added independently of both. Any failure falls back to a bare Error event.
     */
    public static void reportCustomError(Context context, int message, String error, Book item) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(KEY_MESSAGE, context.getString(message));
            eventProperties.put(KEY_ERROR_DETAIL, error);
            eventProperties.put(KEY_APP_VERSION_CODE, 402027);
            if (item != null) {
                if (item.getIsbn() != null && !item.getIsbn().isEmpty()) {
                    eventProperties.put(KEY_ISBN, item.getIsbn());
                }
                else if (item.getItemUpc() != null && !item.getItemUpc().isEmpty()){
                    eventProperties.put(KEY_ITEM_UPC, item.getItemUpc());
                }

                if (item.getDeliveryId() != null) {
                    eventProperties.put(KEY_DELIVERY_ID, item.getDeliveryId());
                }
            }

            Amplitude.getInstance().logEvent(EVENT_ERROR, eventProperties);
        } catch (Exception e) {
            Amplitude.getInstance().logEvent(EVENT_ERROR);
        }
    }

    /**
     * Field names of the JSON body that reportGVReaderError posts to the error-report URL.
     */
    private static final String JSON_ERROR_ORIGIN = "origin";
    private static final String JSON_ERROR_PRIORITY = "priority";
    private static final String JSON_ERROR_TASK = "task";
    private static final String JSON_ERROR_SUBJECT = "subject";
    private static final String JSON_ERROR_TIMESTAMP = "timestamp";
    private static final String JSON_ERROR_DETAIL = "detail";
    private static final String JSON_ERROR_DUMP = "dump";

    /**
     * Copies every Bundle entry into the event properties, with one exception: initialTime is
     * never sent. It is replaced by Duración, the number of milliseconds from initialTime to now.
     * For example, 1000 and a current time of 4500 give 3500. A null bundle sends the event with
     * no properties. Any failure is only logged locally, and the event is dropped.
     */
    public static void reportEvent(String event, Bundle data) {
        try {
            JSONObject eventProperties = new JSONObject();

            // The end time is read once before the loop, so the duration does not depend on how
            // many keys are copied.
            long endTime = new Date().getTime();
            if (data != null) {
                for (String key : data.keySet()) {
                    if (key.equals(KEY_INITIAL_TIME)) {
                        // An initialTime of 0 means that no start was measured. Bundle.getLong
                        // also returns the default 0 when the value was stored with another type,
                        // and in both cases no duration is added.
                        long initialTime = data.getLong(KEY_INITIAL_TIME, 0);

                        if (initialTime != 0) {
                            eventProperties.put(KEY_DURATION, endTime - initialTime);
                        }

                        // Skips the generic copy below so the raw timestamp never becomes a
                        // property.
                        continue;
                    }

                    eventProperties.put(key, data.get(key));
                }
            }

            Amplitude.getInstance().logEvent(event, eventProperties);
        } catch (Exception ex) {
            EventsManager.log(ex);
        }
    }

    /**
     * One-shot extra properties for the next logSystem call. Only logReturnBook, logGetJobID,
     * logGetURL and logGetDeliveryID set it, and only when there is no error. logSystem merges it
     * and then clears it.
     */
    private static Bundle extra;

    /**
     * These values are the property names that reach the analytics backend. Renaming one changes
     * the reported property, not just the code.
     */
    private static final String KEY_PAGE = "Página";
    public static final String KEY_WORDS = "Palabra";
    private static final String KEY_GENRE = "Género";
    private static final String KEY_TITLE = "Título";
    private static final String KEY_ISBN = "ISBN";
    private static final String KEY_AUTHOR = "Autor";
    private static final String KEY_PUBLISHER = "Editorial";
    private static final String KEY_FORMAT = "Formato";
    public static final String KEY_IS_KIDS_MODE = "Modo kids";
    public static final String KEY_MESSAGE = "message";
    public static final String EVENT_ERROR = "Error";
    public static final String EVENT_PROFILE_CHANGE_MODE = "Cambia modo";
    /**
     * Consumed by reportEvent and converted to KEY_DURATION; it is never sent under this name.
     */
    private static final String KEY_INITIAL_TIME = "initialTime";
    private static final String KEY_DURATION = "Duración";

    public static final String EVENT_SYSTEM = "Sistema";
    private static final String KEY_KIDS = "Kids";
    private static final String KEY_SUBEVENT = "Subevent";
    private static final String KEY_SUCCESSFUL = "Exitoso";
    private static final String KEY_ERROR_CODE = "Código de error";
    private static final String KEY_ERROR_DETAIL = "Detalle del error";
    private static final String KEY_APP_VERSION_CODE = "App version code";
    private static final String KEY_ITEM_TYPE = "Tipo";
    private static final String KEY_OPEN_FROM = "Abriendo desde";
    private static final String KEY_RETURN_FROM = "Devuelve desde";
    private static final String KEY_ITEM_UPC = "ItemUPC";
    private static final String KEY_DELIVERY_ID = "DeliveryID";
    private static final String KEY_LOAN_ID = "LoanID";

    /**
     * Values for the Subevent property of Sistema events, each passed to logSystem by one log
     * helper.
     */
    public static final String SUBEVENT_LOGIN = "Login";
    public static final String SUBEVENT_LOGOUT = "Logout";
    public static final String SUBEVENT_INIT_OBJ_BOOK = "Inicializa el objeto libro";
    public static final String SUBEVENT_GET_MyBOOKS = "Obtiene mis libros";
    public static final String SUBEVENT_LOAD_COGNITO_DATA= "Verifica avance de lectura";
    public static final String SUBEVENT_GET_JOB_ID = "Recibe el JobID";
    public static final String SUBEVENT_GET_URL = "Pide URL";
    public static final String SUBEVENT_GET_ACSM = "Pide ASCM";
    public static final String SUBEVENT_GET_DELIVERY_ID = "Recibe el delivery ID";
    public static final String SUBEVENT_DOWNLOAD_BOOK = "Trae el archivo del libro";
    public static final String SUBEVENT_SELECT_RETURN_BOOK = "Elige devolver el libro";
    public static final String SUBEVENT_CHECK_SUBS = "Verifica suscripción";

    /**
     * Page names meant for the page argument of logVisited.
     */
    public static final String PAGES_DISCOVER = "Descubrir";
    public static final String PAGES_SEARCH = "Buscar";
    public static final String PAGES_LIBRARY = "Biblioteca";
    public static final String PAGES_LIBRARY_SAVED = "Guardados";
    public static final String PAGES_SUBSCRIBE = "Suscribirse";
    public static final String PAGES_PROFILE_CANCEL_SUBS = "Cancelar suscripción";
    public static final String PAGES_FORGOT_PASSWORD = "Olvidó password";

    /**
     * Event names passed to Amplitude's logEvent through reportEvent.
     */
    public final static String EVENT_SEARCH_WORD = "Buscó por Palabra";
    public final static String EVENT_SEARCH_GENRE = "Buscó por Género";
    public final static String EVENT_VISITED = "Visitó";
    public final static String EVENT_SELECT_OPEN_CONTENT = "Elige abrir un contenido";
    public final static String EVENT_CONTENT = "Consumió contenido";
    public final static String EVENT_BOOK_DETAIL = "Vió detalle de contenido";
    public final static String EVENT_BUY_SUBSCRIPTION = "Se suscribió";

    /**
     * The page is put before data is merged, so an entry under Página in data replaces the page
     * argument.
     */
    public static void logVisited(String page, Bundle data) {
        Bundle props = new Bundle();
        props.putString(KEY_PAGE, page);

        if (data != null) props.putAll(data);
        reportEvent(EVENT_VISITED, props);
    }

    public static void logVisited(String page) {
        logVisited(page, null);
    }

    /**
     * The item type is checked in this order: video first, then audiobook, then eBook. A book
     * flagged both as video and as audiobook therefore reports Video. The publisher is the first
     * publisher's name, "" for an empty list, and left out for a null list. The book must be
     * non-null.
     */
    public static void logClickOpen(boolean success, Book book, String openedFrom, LogError error) {
        Bundle props = new Bundle();

        if (book.isVideo()) {
            props.putString(KEY_ITEM_TYPE, "Video");
        }
        else if (book.isAudiobook()) {
            props.putString(KEY_ITEM_TYPE, "Audiolibro");
        }
        else {
            props.putString(KEY_ITEM_TYPE, "eBook");
        }

        props.putString(KEY_ISBN, book.getIsbn());
        props.putString(KEY_FORMAT, book.getFormat());
        if (book.getPublishers() != null) {
            props.putString(KEY_PUBLISHER, book.getPublishers().size() > 0 ?
                    book.getPublishers().get(0).getName() : "");
        }

        props.putString(KEY_OPEN_FROM, openedFrom);
        props.putBoolean(KEY_SUCCESSFUL, success);

        if (error != null) {
            props.putInt(KEY_ERROR_CODE, error.code);
            props.putString(KEY_ERROR_DETAIL, error.message);
        }

        reportEvent(EVENT_SELECT_OPEN_CONTENT, props);
    }

    /**
     * Properties are added in this order: base, book, extra, error. Later puts replace earlier
     * ones under the same key, so extra or the error can override base values. initialTime is
     * passed through for reportEvent to turn into a duration, and 0 produces no duration.
     */
    private static void logSystem(String subevent, boolean success, long initialTime,
                                  Book book, LogError error) {
        Bundle props = new Bundle();
        props.putBoolean(KEY_SUCCESSFUL, success);
        props.putString(KEY_SUBEVENT, subevent);
        props.putLong(KEY_INITIAL_TIME, initialTime);

        if (book != null) {
            props.putString(KEY_ISBN, book.getIsbn());
            props.putString(KEY_FORMAT, book.getFormat());
            if (book.getPublishers() != null) {
                props.putString(KEY_PUBLISHER, book.getPublishers().size() > 0 ?
                        book.getPublishers().get(0).getName() : "");
            }
        }

        if (extra != null) {
            props.putAll(extra);
            // Cleared and nulled so that a following call that did not set a new bundle adds
            // nothing.
            extra.clear(); extra = null;
        }

        // Error code and detail are added only when an error is given. LogError supplies code and
        // message.
        if (error != null) {
            props.putInt(KEY_ERROR_CODE, error.code);
            props.putString(KEY_ERROR_DETAIL, error.message);
        }

        reportEvent(EVENT_SYSTEM, props);
    }

    public static void logLogin(boolean success, long initialTime, LogError error) {
        // Login, logout, subscription-check and my-books steps carry no book, so only the base and
        // error properties are sent.
        logSystem(SUBEVENT_LOGIN, success, initialTime, null, error);
    }

    public static void logLogout(boolean success, long initialTime) {
        logSystem(SUBEVENT_LOGOUT, success, initialTime, null, null);
    }

    public static void logCheckSub(boolean success, long initialTime, LogError error) {
        logSystem(SUBEVENT_CHECK_SUBS, success, initialTime, null, error);
    }

    public static void logGetMyBooks(boolean success, long initialTime, LogError error) {
        logSystem(SUBEVENT_GET_MyBOOKS, success, initialTime, null, error);
    }

    public static void logCheckInMyLocalBooks(boolean success, long initialTime, Book book,
                                              LogError error) {
        logSystem(SUBEVENT_LOAD_COGNITO_DATA, success, initialTime, book, error);
    }

    public static void logReturnBook(boolean success, long initialTime, Book book, String origin,
                                     LogError error) {
        // The origin and loan id are attached only on the no-error path. On that path the book
        // must be non-null, because getLoanId is called before logSystem.
        if (error == null) {
            extra = new Bundle();
            extra.putString(KEY_RETURN_FROM, origin);

            extra.putString(KEY_LOAN_ID, book.getLoanId());
        }

        logSystem(SUBEVENT_SELECT_RETURN_BOOK, success, initialTime, book, error);
    }

    public static void logGetJobID(boolean success, long initialTime, Book book, LogError error) {
        // On success the job id is sent under the raw key job_id.
        if (error == null) {
            extra = new Bundle();
            extra.putString("job_id", book.getJobId());
        }
        logSystem(SUBEVENT_GET_JOB_ID, success, initialTime, book, error);
    }

    public static void logGetURL(boolean success, long initialTime, Book book, LogError error) {
        // On success the book's link is sent under url_link.
        if (error == null) {
            extra = new Bundle();
            extra.putString("url_link", book.getLink());
        }
        logSystem(SUBEVENT_GET_URL, success, initialTime, book, error);
    }

    public static void logGetACSM(boolean success, long initialTime, Book book, LogError error) {
        logSystem(SUBEVENT_GET_ACSM, success, initialTime, book, error);
    }

    public static void logGetDeliveryID(boolean success, long initialTime, Book book,
                                        LogError error) {
        // On success the delivery id is sent under delivery_id.
        if (error == null) {
            extra = new Bundle();
            extra.putString("delivery_id", book.getDeliveryId());
        }
        logSystem(SUBEVENT_GET_DELIVERY_ID, success, initialTime, book, error);
    }

    public static void logGetBookFile(boolean success, long initialTime, Book book,
                                      LogError error) {
        logSystem(SUBEVENT_DOWNLOAD_BOOK, success, initialTime, book, error);
    }

    public static void logStartedReader(boolean success, Book book, LogError error) {
        // Passes 0 as the start time, so this step never reports a duration.
        logSystem(SUBEVENT_INIT_OBJ_BOOK, success, 0, book, error);
    }

    /**
     * Sends a Consumió contenido event for an ebook session. Book metadata comes from the book,
     * the kids flag from the shared session, and the session numbers from the activity. Publisher
     * and genre use the first list element, or "" when the list is null or empty.
     */
    public static void logReadBook(Book book, UserReadingActivity activity) {
        Bundle props = new Bundle();

        props.putString(KEY_ITEM_TYPE, "libro");
        props.putString(KEY_FORMAT, book.getFormat());
        props.putString(KEY_ISBN, book.getIsbn());
        props.putString(KEY_AUTHOR, book.getAuthor());
        props.putString(KEY_TITLE, book.getTitle());
        props.putString(KEY_PUBLISHER,
                book.getPublishers() != null && book.getPublishers().size() > 0 ?
                    book.getPublishers().get(0).getName() : "");
        props.putString(KEY_GENRE,
                book.getGenres() != null && book.getGenres().size() > 0 ?
                        book.getGenres().get(0).getTitle() : "");
        props.putBoolean(KEY_KIDS, SessionManager.Companion.getShared().isKidsMode());

        props.putBoolean("Muestra", activity.isSample());
        props.putInt("Llegó al %", activity.getPercentage());
        props.putInt("Página en la que terminó", activity.getLastPage());
        props.putInt("Páginas leídas en la sesión", activity.getPages());
        props.putInt("Páginas libro", activity.getTotalPages());
        props.putBoolean("Usó slider", activity.isSlider());

        reportEvent(EVENT_CONTENT, props);
    }

    /**
     * Same event as logReadBook, but the numbers come from an audio session. A null publisher or
     * genre list leaves that key out instead of sending "".
     */
    public static void logListenBook(Book book, UserListeningActivity activity) {
        Bundle props = new Bundle();

        props.putString(KEY_ITEM_TYPE, "audio");
        props.putString(KEY_FORMAT, book.getFormat());
        props.putString(KEY_ISBN, book.getIsbn());
        props.putString(KEY_AUTHOR, book.getAuthor());
        props.putString(KEY_TITLE, book.getTitle());
        if (book.getPublishers() != null) {
            props.putString(KEY_PUBLISHER, book.getPublishers().size() > 0 ?
                    book.getPublishers().get(0).getName() : "");
        }
        if (book.getGenres() != null) {
            props.putString(KEY_GENRE, book.getGenres().size() > 0 ?
                    book.getGenres().get(0).getTitle() : "");
        }
        props.putBoolean(KEY_KIDS, SessionManager.Companion.getShared().isKidsMode());

        // Whole minutes by integer division, so 150 seconds reports 2 and 59 seconds reports 0.
        props.putInt("Minutos escuchados en la sesión", (int)(activity.getSecondsPlayed() / 60L));
        props.putString("Capítulo en el que terminó", activity.getLastChapter());
        // The last minute arrives as a string of seconds and is parsed, then divided by 60. For
        // example, "125" gives 2. A non-numeric value throws NumberFormatException to the caller,
        // because this runs before reportEvent's try block.
        props.putInt("Minuto en el que terminó", Integer.parseInt(activity.getLastMinute()) / 60);
        props.putInt("Minutos totales del libro", (int)(activity.getTotalSeconds() / 60L));
        props.putBoolean("Usó slider", activity.isSlider());

        reportEvent(EVENT_CONTENT, props);
    }

    /**
     * Sends a Vió detalle de contenido event for a book's detail view. A null genre or publisher
     * list leaves that key out.
     */
    public static void logBookView(Book book) {
        Bundle props = new Bundle();
        props.putBoolean(KEY_KIDS, SessionManager.Companion.getShared().isKidsMode());
        props.putString(KEY_TITLE, book.getTitle());
        props.putString(KEY_AUTHOR, book.getAuthor());
        if (book.getGenres() != null) {
            props.putString(KEY_GENRE, book.getGenres().size() > 0 ?
                    book.getGenres().get(0).getTitle() : "");
        }
        props.putString(KEY_FORMAT, book.getFormat());
        if (book.getPublishers() != null) {
            props.putString(KEY_PUBLISHER, book.getPublishers().size() > 0 ?
                    book.getPublishers().get(0).getName() : "");
        }
        props.putString(KEY_ISBN, book.getIsbn());

        reportEvent(EVENT_BOOK_DETAIL, props);
    }

    /**
     * success is a boxed Boolean, so null throws when it is unboxed into the Bundle.
     */
    public static void logSubscription(Boolean success, String responseMessage) {
        Bundle props = new Bundle();
        props.putBoolean(KEY_SUCCESSFUL, success);
        props.putString(KEY_MESSAGE, responseMessage);

        reportEvent(EVENT_BUY_SUBSCRIPTION, props);
    }

    /**
     * Updates a user property instead of logging an event. Each call appends one title, author and
     * ISBN object to the user's Favoritos list. A JSON failure is only printed, and nothing is
     * sent.
     */
    public static void logFavoriteBook(Book book) {
        JSONObject props = new JSONObject();
        try {
            props.put(KEY_TITLE, book.getTitle());
            props.put(KEY_AUTHOR, book.getAuthor());
            props.put(KEY_ISBN, book.getIsbn());

            Identify identify = new Identify().append("Favoritos", props);
            Amplitude.getInstance().identify(identify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the preferences file named by the user's email, so each user keeps one pending reader
     * error. A new call overwrites the previous file and error. apply() writes asynchronously.
     */
    public static void storeGVReaderError(Context context, String error, String filePath) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                User.getEmail(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("_latest_file", filePath);
        editor.putString("_latest_error", error);
        editor.apply();
    }

    public static void clearGVReaderError(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                User.getEmail(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes empty strings instead of removing the keys. An empty path is what
        // checkForGVReaderErrors reads as nothing pending.
        editor.putString("_latest_file", "");
        editor.putString("_latest_error", "");
        editor.apply();
    }

    public static String getGVReaderError(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                User.getEmail(), Context.MODE_PRIVATE);
        // Returns "" when no error has been stored for the current user.
        return sharedPref.getString("_latest_error", "");
    }

    public static String getGVReaderFilePath(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                User.getEmail(), Context.MODE_PRIVATE);
        return sharedPref.getString("_latest_file", "");
    }

    /**
     * Reports only when a file path is stored; the stored error text may be empty. Reporting does
     * not clear anything here, because clearing happens in reportGVReaderError's response handler.
     */
    public static void checkForGVReaderErrors(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                User.getEmail(), Context.MODE_PRIVATE);
        String filePath = sharedPref.getString("_latest_file", "");
        String error = sharedPref.getString("_latest_error", "");

        if (!filePath.isEmpty()) {
            reportGVReaderError(context, error, filePath);
        }
    }

    private static void reportGVReaderError(Context context, String error, String filePath) {
        // Shows a loading dialog on the given context before the request starts, so the context
        // must be one that can show a dialog. handleResponse dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(context, "",
                context.getString(R.string.tv_loading));
        BaseResfullApiLoader loader = new BaseResfullApiLoader() {
            @Override
            public boolean validateInput() {
                // The request counts as valid only when an error-report URL is configured.
                return !UrlsFactory.getErrorReportUrl().isEmpty();
            }

            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams requestParams = new RequestParams();
                requestParams.setUrl(UrlsFactory.getErrorReportUrl());

                try {
                    // The timestamp uses the device's default time zone and locale, for example
                    // "2000-01-31 13:05:09".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentDateandTime = sdf.format(new Date());

                    JSONObject publicData = new JSONObject();
                    publicData.put("device", SessionManager.Companion.getShared().getPushToken());
                    publicData.put("username", User.getEmail());

                    JSONObject json = new JSONObject();
                    // The task field carries the error text and the detail field carries the file
                    // path. The dump field carries the device push token and the username.
                    json.put(JSON_ERROR_ORIGIN, "leamosandroid");
                    json.put(JSON_ERROR_PRIORITY, "normal");
                    json.put(JSON_ERROR_TASK, error);
                    json.put(JSON_ERROR_SUBJECT, "leamos_and_error");
                    json.put(JSON_ERROR_DETAIL, filePath);
                    // dump is stored as a JSON string, not a nested object, so a receiver must
                    // parse it a second time.
                    json.put(JSON_ERROR_DUMP, publicData.toString());
                    json.put(JSON_ERROR_TIMESTAMP, currentDateandTime);

                    requestParams.setPlainBody(json.toString());
                } catch (Exception e) {
                    // Failures while building the body are reported as Error events, and the post
                    // below still runs.
                    reportCustomError(context, R.string.error_report_api, e);
                }

                httpRequester.addHeader("x-client-auth",
                        "YOUR_CLIENT_AUTH_TOKEN");
                httpRequester.post(requestParams);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                // The dialog is dismissed first, whatever the outcome.
                if (dialog.isShowing()) dialog.dismiss();

                try {
                    // Only 400 and 401 are treated as rejections. They send the response body as
                    // an Error event and keep the stored error for the next check.
                    if (httpRequester.getStatusCode() == 401 ||
                            httpRequester.getStatusCode() == 400) {
                        reportCustomError(context, R.string.error_report_api,
                                httpRequester.getResponse());
                        return;
                    }

                    if (httpRequester.getResponse() != null) {
                        // Any other status with a non-null body, 500 included, clears the stored
                        // error. Clearing happens before parsing, so a non-JSON body still clears
                        // it and then reaches the catch block.
                        clearGVReaderError(context);

                        JSONObject responseObject = new JSONObject(httpRequester.getResponse());
                        // Logs the response pretty-printed with four-space indentation, using the
                        // status code as the log tag.
                        Log.d(String.valueOf(httpRequester.getStatusCode()), responseObject.toString(4));
                    }
                } catch (Exception e) {
                    reportCustomError(context, R.string.error_report_api, e);
                }
            }
        };

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts one reading activity with the push token and the activity's type, start, end, pages
     * and ISBN. The request carries the client-auth header and the session access token. Failures
     * are stored by persistEvent so sendPendingEvents can resend them.
     */
    public static void registerActivity(final Context context,
                                        final UserReadingActivity readingActivity) {
        BaseResfullApiLoader loader = new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams requestParams = new RequestParams();
                requestParams.setUrl(UrlsFactory.getTrackActivityUrl());

                JSONObject json = new JSONObject();
                try {
                    json.put("push_token", SessionManager.Companion.getShared().getPushToken());
                    json.put("type", readingActivity.getType());
                    json.put("start", readingActivity.getStart());
                    json.put("end", readingActivity.getEnd());
                    json.put("pages", readingActivity.getPages());
                    json.put("isbn", readingActivity.getIsbn());

                    requestParams.setPlainBody(json.toString());
                } catch (Exception e) {
                    // A failure while building the body is reported, and the post still runs.
                    reportCustomError(context, R.string.error_register_activity, e);
                }

                httpRequester.addHeader("x-client-auth",
                        "YOUR_CLIENT_AUTH_TOKEN");
                httpRequester.addHeader("x-access-token",
                        SessionManager.Companion.getShared().getAccessToken());
                httpRequester.post(requestParams);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                try {
                    // Only a non-null response with a 2xx status counts as delivered. A null
                    // response or any other status stores the activity for later resend.
                    if (httpRequester.getResponse() != null &&
                            httpRequester.getStatusCode() >= 200 &&
                            httpRequester.getStatusCode() < 300) {
                        JSONObject responseObject = new JSONObject(httpRequester.getResponse());
                        // Logs the response pretty-printed with four-space indentation, using the
                        // status code as the log tag.
                        Log.d(String.valueOf(httpRequester.getStatusCode()), responseObject.toString(4));
                    }
                    else {
                        // Stores the activity under its start value, so a resend that fails again
                        // replaces the same record instead of adding a duplicate.
                        persistEvent(readingActivity);
                    }
                } catch (Exception e) {
                    reportCustomError(context, R.string.error_register_activity, e);
                }
            }
        };

        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Serializes the whole activity with Gson and stores it in the local readingActivity dataset,
     * keyed by its start value. An activity with the same start replaces the earlier one. Nothing
     * is stored when there is no access token.
     */
    public static void persistEvent(UserReadingActivity activity) {
        if (SessionManager.Companion.getShared().getAccessToken().isEmpty()) return;

        // Open a local dataset.
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("readingActivity");
        Gson gson = new Gson();
        String json = gson.toJson(activity);
        dataset.put(activity.getStart(), json);
    }

    /**
     * Needs both session tokens and an initialized Cognito client, and otherwise returns without
     * sending. Each stored record is resent through registerActivity and removed at once, before
     * that request completes. If the resend fails, its handler stores the activity again under the
     * same key.
     */
    public static void sendPendingEvents(Context context) {
        if (SessionManager.Companion.getShared().getAccessToken().isEmpty() ||
                SessionManager.Companion.getShared().getIdToken().isEmpty()) {
            return;
        }

        // Checked before getInstance so the sync client is never used before it is set up.
        if (!CognitoSyncClientManager.isInit()) return;

        Dataset dataset;
        try {
            dataset = CognitoSyncClientManager.getInstance()
                    .openOrCreateDataset("readingActivity");
        }
        catch (Exception ex) {
            EventsManager.log(ex);
            return;
        }

        List<Record> records = dataset.getAllRecords();
        for (Record record : records) {
            try {
                // Records with no value, such as ones removed earlier, are skipped.
                if (record.getValue() == null) {
                    continue;
                }
                // Parsing with JSONObject first rejects values that are not JSON. Those records
                // are skipped and left in the dataset.
                JSONObject jsonObject = new JSONObject(record.getValue());
                UserReadingActivity readingActivity = new Gson().fromJson(jsonObject.toString(),
                        UserReadingActivity.class);
                registerActivity(context, readingActivity);
                // The record is removed right after the send is started, not after it succeeds.
                dataset.remove(record.getKey());
            } catch (JSONException e) {
                continue;
            }
        }
    }

    /**
     * Starts synchronization of the local readingActivity dataset with the remote store. This does
     * nothing until the Cognito client is initialized.
     */
    public static void syncData() {
        if (!CognitoSyncClientManager.isInit()) return;

        Dataset dataset = CognitoSyncClientManager.getInstance()
                .openOrCreateDataset("readingActivity");

        dataset.synchronize(new DefaultSyncCallback() {
            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                super.onDatasetsMerged(dataset, datasetNames);
                return true;
            }
        });
    }

}
