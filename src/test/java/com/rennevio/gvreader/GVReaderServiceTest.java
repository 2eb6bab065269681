/*
 * Runs the reader's background service against the replacement server started in setUp. Each test
 * calls one of the service's static starters, which only records a service intent on the
 * application's shadow. handle then passes that intent to onHandleIntent on the test thread and
 * returns the broadcasts sent meanwhile. type checks a broadcast's action and reads its type code.
 * Activation, listing, deactivation, fulfilment of a book, loan return and account joining are
 * each judged by the broadcast types they answer with. handle consumes one started intent per
 * call, so each starter must be followed by one handle call before the next starter.
 */
package com.rennevio.gvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import com.evlalio.leamos.server.ReplacementServer;
import com.evlalio.leamos.utils.StringUtils;
import com.rennevio.gvreader.GVReaderService.Provider;
import com.rennevio.gvreader.entities.ActivationItem;
import com.rennevio.gvreader.entities.Book;
import com.rennevio.gvreader.entities.Settings;
import com.rennevio.gvreader.rmsdk.RMSDKException;
import com.rennevio.gvreader.rmsdk.RMSDKRenderer;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GVReaderServiceTest {
    /**
     * The book id is used both in the .acsm URL and as the id expected back in the fulfil end
     * broadcast.
     */
    static final String BOOK = "9789870000011";
    Application app;
    GVReaderService service;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any starter, because the service and fulfillBook both
        // reach it over HTTP.
        ReplacementServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        // The service is only created. Intents reach it through the direct onHandleIntent call in
        // handle.
        service = Robolectric.buildIntentService(GVReaderService.class).create().get();
    }

    /** Runs the intent the static starter sent and gives the broadcasts it answered with. */
    List<Intent> handle() {
        // Broadcasts pile up on the shadow for the whole test, so the earlier count marks where
        // this call's answers begin. For example, with 3 earlier broadcasts and 2 new ones,
        // subList(3, 5) returns just the new two.
        int before = shadowOf(app).getBroadcastIntents().size();
        service.onHandleIntent(shadowOf(app).getNextStartedService());
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Copied into a new list instead of returning the subList view.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    int type(Intent broadcast) {
        assertEquals(GVReaderService.BROADCAST_ACTION, broadcast.getAction());
        // -1 is what comes back when the type extra is missing.
        return broadcast.getIntExtra(GVReaderService.BROADCAST_TYPE, -1);
    }

    /** Fetches an .acsm for BOOK from the server and fulfils it; gives the broadcasts. */
    List<Intent> fulfillBook() throws Exception {
        File acsm = new File(app.getCacheDir(), BOOK + ".acsm");
        // The .acsm for BOOK is downloaded into the cache dir, and the fulfil call then reads it
        // by path.
        try (InputStream in = new URL(app.getString(com.evlalio.leamos.R.string.server_url) + "adept/acsm/" + BOOK).openStream()) {
            Files.write(acsm.toPath(), in.readAllBytes());
        }
        // Credentials travel with the request because fulfilment activates the user first, and
        // that activation end is the first broadcast checked in the fulfil test.
        GVReaderService.fulfill(app, Provider.BajaLibros, "ana@correo.com", "token", acsm.getPath(), BOOK);
        return handle();
    }

    @Test
    public void activationIsAnsweredOnceAndThenAsAlreadyActivated() {
        // The address is capitalised here and lower-case in the second call. The second call is
        // still answered as already activated, so the match ignores case.
        GVReaderService.activation(app, Provider.BajaLibros, "Ana@correo.com", "token");
        assertEquals(GVReaderService.BROADCAST_TYPE_ACTIVATION_END, type(handle().get(0)));
        GVReaderService.activation(app, Provider.BajaLibros, "ana@correo.com", "token");
        assertEquals(GVReaderService.BROADCAST_TYPE_ACTIVATION_USER_ALREADY_ACTIVATED, type(handle().get(0)));
    }

    @Test
    public void listsTheActivatedUsers() {
        GVReaderService.activation(app, Provider.BajaLibros, "ana@correo.com", "token");
        handle();
        GVReaderService.listActivatedUsers(app);
        Intent list = handle().get(0);
        assertEquals(GVReaderService.BROADCAST_TYPE_ACTIVATED_USERS, type(list));
        ArrayList<ActivationItem> users = list.getParcelableArrayListExtra(GVReaderService.BROADCAST_ACTIVATED_USERS);
        assertEquals(1, users.size());
        // The single listed item is matched against the provider's name and the activated user.
        assertTrue(users.get(0).equals("BajaLibros", "ana@correo.com"));
    }

    @Test
    public void deactivateEndsTheActivation() {
        GVReaderService.activation(app, Provider.BajaLibros, "ana@correo.com", "token");
        handle();
        GVReaderService.deactivate(app, Provider.BajaLibros, "ana@correo.com", "token");
        assertEquals(GVReaderService.BROADCAST_TYPE_DEACTIVATION_END, type(handle().get(0)));
        // Deactivating a user who is no longer active gets the not-activated type, not a general
        // error.
        GVReaderService.deactivate(app, Provider.BajaLibros, "ana@correo.com", "token");
        assertEquals(GVReaderService.BROADCAST_TYPE_ACTIVATION_USER_NOT_ACTIVATED, type(handle().get(0)));
    }

    @Test
    public void deactivateAllLeavesNoUser() {
        GVReaderService.activation(app, Provider.BajaLibros, "ana@correo.com", "token");
        handle();
        // A second user on another provider, so clearing is shown to reach across providers.
        GVReaderService.activation(app, Provider.AdobeID, "luis@correo.com", "clave");
        handle();
        GVReaderService.deactivateAllUsers(app);
        handle();
        GVReaderService.listActivatedUsers(app);
        Intent list = handle().get(0);
        assertTrue(list.getParcelableArrayListExtra(GVReaderService.BROADCAST_ACTIVATED_USERS).isEmpty());
    }

    @Test
    public void fulfillDownloadsTheBookWithProgress() throws Exception {
        List<Intent> sent = fulfillBook();
        assertEquals(GVReaderService.BROADCAST_TYPE_ACTIVATION_END, type(sent.get(0)));
        // The last two broadcasts are the final progress at 1.0 and then the end. Any earlier
        // entries between them and the activation are not checked.
        Intent progress = sent.get(sent.size() - 2);
        assertEquals(GVReaderService.BROADCAST_TYPE_FULFILL_PROGRESS, type(progress));
        assertEquals(1.0, progress.getDoubleExtra(GVReaderService.BROADCAST_PROGRESS, 0), 0);
        Intent end = sent.get(sent.size() - 1);
        assertEquals(GVReaderService.BROADCAST_TYPE_FULFILL_END, type(end));
        assertEquals(BOOK, end.getStringExtra(GVReaderService.BROADCAST_BOOK_ID));
        File book = new File(end.getStringExtra(GVReaderService.BROADCAST_FILE_PATH));
        // The fulfilled book must be written directly in the app's files dir and must not be
        // empty.
        assertEquals(app.getFilesDir(), book.getParentFile());
        assertTrue(book.length() > 0);
    }

    @Test
    public void returnLoanEndsTheLoanAndASecondReturnIsAnError() throws Exception {
        List<Intent> sent = fulfillBook();
        String path = sent.get(sent.size() - 1).getStringExtra(GVReaderService.BROADCAST_FILE_PATH);
        Settings settings = new Settings("p", "v", new Book(path), new ArrayList<>());
        // Opening the fulfilled file in the renderer is how the test gets the book's loan id.
        String loanId = new RMSDKRenderer(settings, app, null, 0).getLoanId();
        GVReaderService.returnLoan(app, loanId);
        assertEquals(GVReaderService.BROADCAST_TYPE_LOAN_RETURN_END, type(handle().get(0)));
        // Returning the same loan again is answered with the error type, and its message begins
        // with the licence error code.
        GVReaderService.returnLoan(app, loanId);
        Intent error = handle().get(0);
        assertEquals(GVReaderService.BROADCAST_TYPE_ERROR, type(error));
        String message = error.getStringExtra(GVReaderService.BROADCAST_MESSAGE);
        assertTrue(message.startsWith("E_LIC_ALREADY_RETURNED"));
        // The error message also maps to the user-facing Spanish text through the string utility.
        assertEquals("El libro ya fue devuelto.", StringUtils.INSTANCE.getErrorDescriptionFromJSON(app, message));

        // a returned book no longer opens
        List<String> errors = new ArrayList<>();
        try {
            // The constructor is expected to throw. Reaching fail() would mean the returned book
            // still opened, and the listener must have received the no-licence code first.
            new RMSDKRenderer(settings, app, (err, fatal) -> errors.add(err), 0);
            fail();
        } catch (RMSDKException expected) {
            assertTrue(errors.get(0).startsWith("E_ADEPT_NO_VALID_LICENSE"));
        }
    }

    @Test
    public void joinAccountsSendsTheUrlThatJoinsThem() throws Exception {
        GVReaderService.activation(app, Provider.BajaLibros, "ana@correo.com", "token");
        handle();
        GVReaderService.joinAccounts(app, "cuenta-7");
        Intent url = handle().get(0);
        assertEquals(GVReaderService.BROADCAST_TYPE_JOIN_ACCOUNTS_URL, type(url));
        String address = url.getStringExtra(GVReaderService.BROADCAST_MESSAGE);
        assertTrue(address.startsWith(app.getString(com.evlalio.leamos.R.string.server_url)));
        // The join address starts with the server URL and must answer HTTP 200 there.
        assertEquals(200, ((HttpURLConnection) new URL(address).openConnection()).getResponseCode());
    }
}
