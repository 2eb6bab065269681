/*
 * Runs DRM workflows on the IntentService worker and reports results as ordered broadcasts limited
 * to this app's package. The workflows are activation, deactivation, fulfillment of an ACSM file,
 * loan return, account joining and listing activated users. Static starters pack an action and
 * extras into an Intent and start the service. onHandleIntent creates one DRMWorkflows client
 * bound to the inner WorkflowBroadcastHandler, dispatches on the action, and that handler turns
 * workflow end, error, progress and URL callbacks into broadcasts through notifyEvent. The shared
 * error flag is cleared before each workflow and set by onError, which suppresses end broadcasts
 * after a failure.
 */
package com.rennevio.gvreader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennevio.gvreader.entities.ActivationItem;
import com.rennevio.gvreader.rmsdk.DRMWorkflows;
import com.rennevio.gvreader.rmsdk.WorkflowEnum;
import com.rennevio.gvreader.rmsdk.WorkflowHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class GVReaderService extends IntentService {
    /**
     * Intent actions used only between the static starters and onHandleIntent.
     */
    private static final String ACTION_ACTIVATION = "ACTION_ACTIVATION";
    private static final String ACTION_DEACTIVATE= "ACTION_DEACTIVATE";
    private static final String ACTION_DEACTIVATE_ALL= "ACTION_DEACTIVATE_ALL";
    private static final String ACTION_FULFILL = "ACTION_FULFILL";
    private static final String ACTION_JOIN_ACCOUNTS= "ACTION_JOIN_ACCOUNTS";
    private static final String ACTION_JOIN_ACCOUNTS2= "ACTION_JOIN_ACCOUNTS2";
    private static final String ACTION_RETURN_LOAN = "ACTION_RETURN_LOAN";
    private static final String ACTION_LIST_ACTIVATED_USERS = "ACTION_LIST_ACTIVATED_USERS";


    private static final String TAG = GVReaderService.class.getCanonicalName();

    /**
     * Broadcast contract: every broadcast sets this action and data type, so a receiver's filter
     * must declare both to match, and BROADCAST_TYPE carries one of the codes below.
     */
    public static final String BROADCAST_ACTION = "com.rennevio.gvreader.GVReaderService.BROADCAST_ACTION";
    public static final String BROADCAST_MIME_TYPE = "rmsdk/*";
    public static final String BROADCAST_TYPE = "BROADCAST_TYPE";
    public static final String BROADCAST_MESSAGE = "BROADCAST_MESSAGE";
    public static final String BROADCAST_PROGRESS = "BROADCAST_PROGRESS";
    public static final String BROADCAST_ACTIVATED_USERS = "BROADCAST_ACTIVATED_USERS";
    public static final String BROADCAST_FILE_PATH = "BROADCAST_FILE_PATH";
    public static final String BROADCAST_BOOK_ID = "BROADCAST_BOOK_ID";

    public static final int BROADCAST_TYPE_ACTIVATION_END = 0;
    public static final int BROADCAST_TYPE_ERROR = 1;
    public static final int BROADCAST_TYPE_FULFILL_PROGRESS = 2;
    public static final int BROADCAST_TYPE_FULFILL_END= 3;
    public static final int BROADCAST_TYPE_ACTIVATION_USER_ALREADY_ACTIVATED= 4;
    public static final int BROADCAST_TYPE_LOAN_RETURN_END= 5;
    public static final int BROADCAST_TYPE_JOIN_ACCOUNTS_URL= 6;
    public static final int BROADCAST_TYPE_ACTIVATED_USERS= 7;
    public static final int BROADCAST_TYPE_ACTIVATION_USER_NOT_ACTIVATED= 8;
    public static final int BROADCAST_TYPE_DEACTIVATION_END= 9;

    /**
     * Created with the service instance and passed to the DRM client, so workflow callbacks reach
     * this instance's notifyEvent and error flag.
     */
    private WorkflowHandler handler = new WorkflowBroadcastHandler();
    private DRMWorkflows drmClient = null;
    /**
     * Cleared by each workflow method and set by onError; while true, onEnd sends no completion
     * broadcast.
     */
    private boolean error = false;
    /**
     * Set only by a fulfill request and never cleared, so every later broadcast from notifyEvent
     * carries the last fulfilled book id.
     */
    private String bookId = null;

    /**
     * Result of the latest listActivatedUsers run, null until one has run.
     */
    public static ArrayList<ActivationItem> items;

    /**
     * Extra keys for request intents.
     */
    private static final String PARAM_ACSM_PATH = "PARAM_ACSM_PATH";
    private static final String PARAM_USER = "PARAM_USER";
    private static final String PARAM_PROVIDER_ID = "PARAM_PROVIDER_ID";
    private static final String PARAM_PASSWORD = "PARAM_PASSWORD";
    private static final String PARAM_BOOK_ID = "PARAM_BOOK_ID";
    private static final String PARAM_LOAN_ID = "PARAM_LOAN_ID";

    /**
     * validate matches the exact constant name, case-sensitively; a null or unknown name throws
     * IllegalArgumentException.
     */
    public enum Provider {
        BIDI, AdobeID, BajaLibros;

        static Provider validate(String s) {
            for (Provider p: Provider.values()) {
                if (p.toString().equals(s)) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Invalid Provider: " + s);
        }
    }

    /**
     * Starts this service to perform action ACTION_ACTIVATION. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void activation(Context context, Provider provider, String user, String password) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_ACTIVATION);
        intent.putExtra(PARAM_PROVIDER_ID, provider.toString());
        intent.putExtra(PARAM_USER, user);
        intent.putExtra(PARAM_PASSWORD, password);
        context.startService(intent);
    }

    /**
     * The provider travels as its name and is checked again on the worker; the request first runs
     * activation and then starts fulfillment of the ACSM file.
     */
    public static void fulfill(Context context, Provider provider, String user, String password, String acsmFilePath, String bookId) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_FULFILL);
        intent.putExtra(PARAM_PROVIDER_ID, provider.toString());
        intent.putExtra(PARAM_USER, user);
        intent.putExtra(PARAM_PASSWORD, password);
        intent.putExtra(PARAM_ACSM_PATH, acsmFilePath);
        intent.putExtra(PARAM_BOOK_ID, bookId);
        context.startService(intent);
    }

    /**
     * Deactivation only goes to the DRM client when the user is currently activated; otherwise a
     * not-activated broadcast is sent.
     */
    public static void deactivate(Context context, Provider provider, String user, String password) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_DEACTIVATE);
        intent.putExtra(PARAM_PROVIDER_ID, provider.toString());
        intent.putExtra(PARAM_USER, user);
        intent.putExtra(PARAM_PASSWORD, password);
        context.startService(intent);
    }

    /**
     * Needs no credentials, so onHandleIntent handles it before the user check.
     */
    public static void deactivateAllUsers(Context context) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_DEACTIVATE_ALL);
        context.startService(intent);
    }

    /**
     * The book id is sent under the loan-id key.
     */
    public static void returnLoan(Context context, String bookId) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_RETURN_LOAN);
        intent.putExtra(PARAM_LOAN_ID, bookId);
        context.startService(intent);
    }

    public static void joinAccounts(Context context, String user) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_JOIN_ACCOUNTS);
        intent.putExtra(PARAM_USER, user);
        context.startService(intent);
    }

    public static void joinAccounts2(Context context) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_JOIN_ACCOUNTS2);
        context.startService(intent);
    }

    public static void listActivatedUsers(Context context) {
        Intent intent = new Intent(context, GVReaderService.class);
        intent.setAction(ACTION_LIST_ACTIVATED_USERS);
        context.startService(intent);
    }

    /**
     * Names the worker thread; IntentService runs queued intents one at a time on it.
     */
    public GVReaderService() {
        super("GVReaderService");
    }

    /**
     * Copies the activation file from its fixed location to dst in 2 KB chunks. It returns false
     * when the source is missing, when dst already exists (so an existing file is never
     * overwritten), or when an IOException occurs.
     */
    public static boolean copyActivationFile(File dst) {
        // /mnt/sdcard/.adobe-digital-editions/activation.xml
        File src = new File("/mnt/sdcard/.adobe-digital-editions/activation.xml");
        if (! src.exists()) {
            Log.d(TAG, String.format(Locale.getDefault(), "activation file doesn't exists '%s'", src.getAbsolutePath()));
            return false;
        }
        if (dst.exists()) {
            Log.d(TAG, String.format(Locale.getDefault(), "destination file exists '%s'", dst.getAbsolutePath()));
            return false;
        }

        byte[] buffer = new byte[2048];
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            int size;
            while((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            in.close();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partially written destination so a failed copy leaves no file behind.
            dst.delete();
            return false;
        } finally {
            // Closing again here covers the exception path, where the explicit closes above were
            // skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Created on the first request and then reused for every later intent handled by this
        // instance.
        if (drmClient == null) {
            drmClient = new DRMWorkflows(handler, this, null);
        }

        if (intent != null) {
            final String action = intent.getAction();
            // Actions that carry no credentials are handled first and return early; every other
            // action must pass the provider and user checks below.
            if (ACTION_DEACTIVATE_ALL.equals(action)) {
                drmClient.deactAllUsers();
                return;
            }

            if (ACTION_RETURN_LOAN.equals(action)) {
                String loanId = intent.getStringExtra(PARAM_LOAN_ID);
                returnLoan(loanId);
                return;
            }

            if (ACTION_JOIN_ACCOUNTS.equals(action)) {
                String user = intent.getStringExtra(PARAM_USER);
                joinAccounts(user);
                return;
            }

            if (ACTION_JOIN_ACCOUNTS2.equals(action)) {
                joinAccounts2();
                return;
            }

            if (ACTION_LIST_ACTIVATED_USERS.equals(action)) {
                listActivatedUsers();
                return;
            }

            String providerId = intent.getStringExtra(PARAM_PROVIDER_ID);
            String user = intent.getStringExtra(PARAM_USER);
            String password = intent.getStringExtra(PARAM_PASSWORD);
            // Throws for a missing or unknown provider name, so an intent with an unrecognized
            // action and no extras ends here.
            Provider provider = Provider.validate(providerId);

            // A null or empty user always ends in the exception: an empty string cannot contain
            // the marker substring, and null short-circuits to true.
            if (user == null || user.length() == 0) {
                if (user == null || (! user.contains("datalogics"))) {
                    throw new IllegalArgumentException(String.format("Invalid %s/%s", PARAM_USER, PARAM_PASSWORD));
                }
            }

            // With valid credentials, an action matching none of these branches does nothing.
            if (ACTION_ACTIVATION.equals(action)) {
                activation(provider, user, password);
            } else if (ACTION_DEACTIVATE.equals(action)) {
                deactivate(provider, user, password);
            }else if (ACTION_FULFILL.equals(action)) {
                // Activation either broadcasts that the user is already activated or starts
                // authentication; fulfillment is then started without waiting for an activation
                // result.
                activation(provider, user, password);
                String acsmPath = intent.getStringExtra(PARAM_ACSM_PATH);
                File f = new File(acsmPath);
                // A missing file is only logged; the fulfill call still runs with that path.
                if (! f.exists()) {
                    Log.e(getClass().getCanonicalName(), "Invalid ACSM path: " + acsmPath);
                }
                // Stored before fulfill starts, so the progress and end broadcasts it triggers
                // carry this id.
                bookId = intent.getStringExtra(PARAM_BOOK_ID);
                drmClient.setUser(providerId, user);
                fulfill(f);
            }
        }
    }

    /**
     * Fetches the activated users synchronously, keeps them in the static items list, and
     * broadcasts them as a parcelable list. Unlike notifyEvent, this broadcast carries no book id.
     */
    private void listActivatedUsers() {
        Log.d(TAG, "listActivatedUsers init");
        items = drmClient.getActivatedUsers();
        for(ActivationItem item : items) {
            Log.d(TAG, item.toString());
        }
        Log.d(TAG, "listActivatedUsers end");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION);
        broadcastIntent.putExtra(BROADCAST_TYPE, BROADCAST_TYPE_ACTIVATED_USERS);
        broadcastIntent.setType(BROADCAST_MIME_TYPE);
        broadcastIntent.putParcelableArrayListExtra(BROADCAST_ACTIVATED_USERS, items);
        // Restricting the package keeps other apps from receiving the user list.
        broadcastIntent.setPackage(getPackageName());
        // Ordered delivery hands the broadcast to receivers one at a time by priority, and any
        // receiver may abort it.
        sendOrderedBroadcast(broadcastIntent, null);
    }

    /**
     * The password is required only when authentication is actually needed, so an already
     * activated user may be sent with a null or empty password.
     */
    private void activation(Provider provider, String user, String password) {
        error = false;
        if (drmClient.isActivated(provider.toString(), user)) {
            notifyEvent(BROADCAST_TYPE_ACTIVATION_USER_ALREADY_ACTIVATED, null, null, null);
        } else {
            if (password == null || password.length() == 0) {
                throw new IllegalArgumentException(String.format("Invalid %s/%s", PARAM_USER, PARAM_PASSWORD));
            }
            drmClient.authenticateUser(user, password, provider.toString());
        }
    }

    /**
     * Mirrors activation: the password is checked only when a deactivation call will be made.
     */
    private void deactivate(Provider provider, String user, String password) {
        error = false;
        if (! drmClient.isActivated(provider.toString(), user)) {
            notifyEvent(BROADCAST_TYPE_ACTIVATION_USER_NOT_ACTIVATED, null, null, null);
        } else {
            if (password == null || password.length() == 0) {
                throw new IllegalArgumentException(String.format("Invalid %s/%s", PARAM_USER, PARAM_PASSWORD));
            }
            drmClient.deactivate(user, password, provider.toString());
        }
    }

    /**
     * Completion reaches the handler in two steps: onFulfillEnd records the book path, and the
     * DW_NOTIFY end then broadcasts it.
     */
    private void fulfill(File acsmFile) {
        error = false;
        drmClient.fulfill(acsmFile);
    }

    /**
     * A success broadcast arrives through onEnd with DW_LOAN_RETURN.
     */
    private void returnLoan(String bookId) {
        error = false;
        drmClient.returnLoan(bookId);
    }

    /**
     * The result comes back asynchronously as a URL through onUrl.
     */
    private void joinAccounts(String user) {
        error = false;
        drmClient.joinAccounts(user);
    }

    private void joinAccounts2() {
        error = false;
        drmClient.joinAccounts2();
    }

    /**
     * Builds one broadcast: the type and book id are always set, while the message, progress and
     * file path extras are added only when non-null.
     */
    private void notifyEvent(int type, String message, Double progress, String saveFilePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION);
        broadcastIntent.putExtra(BROADCAST_TYPE, type);
        broadcastIntent.setType(BROADCAST_MIME_TYPE);
        broadcastIntent.putExtra(BROADCAST_BOOK_ID, bookId);

        if (message != null) {
            broadcastIntent.putExtra(BROADCAST_MESSAGE, message);
        }

        if (progress != null) {
            broadcastIntent.putExtra(BROADCAST_PROGRESS, progress);
        }

        if (saveFilePath != null) {
            broadcastIntent.putExtra(BROADCAST_FILE_PATH, saveFilePath);
        }

        broadcastIntent.setPackage(getPackageName());
        sendOrderedBroadcast(broadcastIntent, null);
    }

    /**
     * Translates DRM workflow callbacks into broadcasts. The only state it holds between callbacks
     * is the fulfilled book path.
     */
    private class WorkflowBroadcastHandler implements WorkflowHandler {
        /**
         * Set by onFulfillEnd and consumed by the next successful DW_NOTIFY end, which clears it
         * so the same path is not reported twice.
         */
        private String bookPath = null;

        @Override
        public void onEnd(WorkflowEnum workflow) {
            // Workflows not listed here end without any broadcast.
            switch (workflow) {
                case DW_ACTIVATE:
                    if (! error) {
                        notifyEvent(BROADCAST_TYPE_ACTIVATION_END, null, null, null);
                    }
                    break;
                // Fulfillment counts as finished only at the notify step, and only if a book path
                // was recorded earlier; without one nothing is sent.
                case DW_NOTIFY:
                    if (! error) {
                        if (bookPath != null) {
                            notifyEvent(BROADCAST_TYPE_FULFILL_END, null, null, bookPath);
                            bookPath = null;
                        }
                    }
                    break;
                case DW_LOAN_RETURN:
                    if (! error) {
                        notifyEvent(BROADCAST_TYPE_LOAN_RETURN_END, null, null, null);
                    }
                    break;
                case DW_DEACTIVATE:
                    if (! error) {
                        notifyEvent(BROADCAST_TYPE_DEACTIVATION_END, null, null, null);
                    }
                    break;

            }
        }

        @Override
        public void onError(WorkflowEnum workflow, String message) {
            // Setting the flag before broadcasting stops the later end callback of the same run
            // from also reporting success.
            error = true;
            notifyEvent(BROADCAST_TYPE_ERROR, message, null, null);
        }

        @Override
        public void onProgress(WorkflowEnum workflow, String message, double progress) {
            // Only download progress with this exact message is forwarded, for example 0.5 is sent
            // as a boxed progress extra; all other progress is dropped.
            if (workflow == WorkflowEnum.DW_DOWNLOAD) {
                if ("DWS_DOWNLOAD".equals(message)) {
                    notifyEvent(BROADCAST_TYPE_FULFILL_PROGRESS, null, progress, null);
                }
            }
        }

        @Override
        public void onFulfillEnd(String bookPath) {
            this.bookPath = bookPath;
        }

        @Override
        public void onUrl(WorkflowEnum workflow, String message) {
            // The URL arrives in the message argument and is forwarded as the broadcast message.
            if (workflow == WorkflowEnum.DW_JOIN_ACCOUNTS) {
                notifyEvent(BROADCAST_TYPE_JOIN_ACCOUNTS_URL, message, null, null);
            }
        }
    }
}
