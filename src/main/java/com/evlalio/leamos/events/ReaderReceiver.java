/*
 * Handles broadcasts from the reader service and turns each one into account updates,
 * download-manager calls, return feedback or events posted through EventDispatcher. The integer
 * type extra picks the branch. Types 0 and 4 save the account, type 1 sorts an error message by
 * substring and reacts to it, type 2 reports download progress, type 3 reports an activated book
 * file, and type 5 sends the return feedback. Any exception thrown while handling is caught and
 * only logged.
 */
package com.evlalio.leamos.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.evlalio.leamos.R;
import com.evlalio.leamos.models.Account;
import com.evlalio.leamos.models.Book;
import com.evlalio.leamos.models.Feedback;
import com.evlalio.leamos.models.User;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.LogError;
import com.evlalio.leamos.utils.Network.BookDownloadManager;
import com.evlalio.leamos.utils.SessionManager;
import com.rennevio.gvreader.GVReaderService;

import java.util.Date;

public class ReaderReceiver extends BroadcastReceiver {

	// **********************************************************************************************
    // Función principal del BroadcastReceiver
    // **********************************************************************************************
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is ignored without any work.
		if (intent != null){
			String action = intent.getAction();

            // Only the reader service's broadcast action is handled. Putting the constant first
            // means a null action also returns here.
            if (!"com.rennevio.gvreader.GVReaderService.BROADCAST_ACTION".equals(action)){
                return;
            }

            try {

                Account account;
                // A missing type extra gives -1, which matches no case, so nothing happens.
                int type = intent.getIntExtra("BROADCAST_TYPE", -1);

                switch (type){

                    // Both types store an account built from the current user's email and the
                    // session's id token, with the provider taken from the reader service's enum.
                    case 0:
					case 4:

                    // Se actualiza la cuenta
                    account = new Account();
                    account.setUsername(User.getEmail());
                    account.setPassword(SessionManager.Companion.getShared().getIdToken());
                    account.setProvider(GVReaderService.Provider.BajaLibros.toString());
                    Account.saveAccount(context, account);

                    break;
                case 1:

                    String message = intent
                            .getStringExtra("BROADCAST_MESSAGE");

					// The activation-limit check runs before the book lookup because it needs no
					// book. It flags the download manager, posts the fulfill-failed event, reports
					// the error and stops.
					if (message.contains("E_ACT_TOO_MANY_ACTIVATIONS")) {

						Toast.makeText(context,
								context.getResources().getString(R.string.error_too_many_activations),
								Toast.LENGTH_LONG).show();

						BookDownloadManager.getInstance().setErrorActivating(true);
						EventDispatcher.fulfillFailed();
						EventsManager.reportCustomError(context, R.string.event_activations_error, message, null);
						return;
					}

                    String id = intent.getStringExtra("BROADCAST_BOOK_ID");

                    // The id is looked up among the user's books, and an unknown id ends handling
                    // silently.
                    Book book = User.getBookByIsbn(id);

					if (book == null) {
						return;
					}

					// For these codes the failed start is logged and the download manager is asked
					// to lend the book again.
					if (message.contains("E_ADEPT_REQUEST_EXPIRED") || message.contains("W_ADEPT_CORE_LOAN_NOT_ON_RECORD") ||
							message.contains("W_ADEPT_CORE_EXPIRED") || message.contains("LIC_ALREADY_FULFILLED_BY_ANOTHER_USER")) {

						EventsManager.logStartedReader(false, book, new LogError(-1, message));
						BookDownloadManager.getInstance().reloan(book);

					} else if (message.contains("E_ADEPT_NO_TOKEN") || message.contains("W_ADEPT_CORE_FINGERPRINT_MISMATCH")) {

						Toast.makeText(context,
								context.getResources().getString(R.string.error_book_unavailable),
								Toast.LENGTH_LONG).show();

						// The local copy is deleted and the cancel event is posted before the 250
						// ms pause and the resolve call, so the resolve always comes after the
						// cancel.
						BookDownloadManager.deleteBook(book);
						EventDispatcher.bookCanceled(book);
						Thread.sleep(250);

						BookDownloadManager.getInstance().resolve(book);
						EventsManager.reportCustomError(context, R.string.event_token_error, message, book);

					} else if (message.contains("E_ADEPT_SIGNIN_ERROR")) {

						EventsManager.reportCustomError(context, R.string.event_signing_error, message, book);

					} else if (message.contains("E_AUTH_FAILED")) {

						EventsManager.reportCustomError(context, R.string.event_auth_error, message, book);

					} else if (message.contains("E_STREAM_ERROR") || message.contains("E_ADEPT_DATABASE") || message.contains("E_LIC_CONNECTION_PROBLEM")) {

						Toast.makeText(context,
								context.getResources().getString(R.string.event_connectivity_error),
								Toast.LENGTH_LONG).show();

						// A connectivity failure cancels the book and logs the failed file fetch
						// with the current time in milliseconds.
						EventDispatcher.bookCanceled(book);
						EventsManager.logGetBookFile(false, new Date().getTime(), book, new LogError(-1, message));

					} else if (message.contains("E_LIC_ALREADY_RETURNED")) {

						Toast.makeText(context,
								context.getResources().getString(R.string.event_book_already_returned),
								Toast.LENGTH_LONG).show();

						// The already-returned event is posted first, then the local copy is
						// deleted and the item is returned.
						EventDispatcher.bookAlreadyReturned(book);

						BookDownloadManager.deleteBook(book);
						// Cancelar libro
						BookDownloadManager.returnItem(book);

					} else if (message.contains("E_BAD_LOAN_ID")) {

						// This branch acts on the book held by the pending feedback, not the
						// broadcast's book. It marks the return error as "1", while the report
						// looks the broadcast id up again.
						Book feedbackBook = User.getBookByIsbn(Feedback.getFeedback().getBookId());

						if (feedbackBook != null) {
							BookDownloadManager.deleteBook(feedbackBook);
							// Cancelar libro
							BookDownloadManager.returnItem(feedbackBook);

							Feedback.getFeedback().setReturnError("1");
							Feedback.sendFeedback(context, feedbackBook);
						}

						EventsManager.reportCustomError(context, R.string.event_return_loan_error, message,
								User.getBookByIsbn(intent.getStringExtra("BROADCAST_BOOK_ID")));

					} else if (message.contains("E_ADEPT_NO_VALID_LICENSE") || message.contains("E_ADEPT_CORE_PART_ACCESS_DENIED")) {

						Toast.makeText(context,
								context.getResources().getString(R.string.error_expired_book),
								Toast.LENGTH_SHORT).show();

						EventsManager.reportCustomError(context, R.string.error_expired_book, message, book);
						// The reading screen is told to finish before the book is lent again.
						EventDispatcher.readingActivityFinished();
						BookDownloadManager.getInstance().reloan(book);

					} else {
						// A message matching none of the codes above is only reported.
						EventsManager.reportCustomError(context, R.string.event_unkown_error, message, book);
					}

                    return;

                case 2:

                    // The fraction is scaled to a percentage and truncated, so 0.456 becomes 45.6
                    // and then 45. A missing extra gives 0.
                    double compProgress = intent.getDoubleExtra("BROADCAST_PROGRESS", 0);

                    compProgress *= 100;

                    int progress = (int) compProgress;

                    String idBook = intent.getStringExtra("BROADCAST_BOOK_ID");

                    book = User.getBookByIsbn(idBook);

                    EventDispatcher.bookDownloadProgress(book, progress);

                    break;

                case 3:

                    String bookId = intent.getStringExtra("BROADCAST_BOOK_ID");
                    String filePath = intent.getStringExtra("BROADCAST_FILE_PATH");

                    // The id and file path are passed straight on, without looking up a book.
                    EventDispatcher.bookActivated(bookId, filePath);

                    break;
                case 5:

                    // Se envía el feedback de devolución sin error
                    try {
                        book = User.getBookByIsbn(Feedback.getFeedback().getBookId());

                        if (book == null) {
                            return;
                        }

                        // "0" marks a return without error. This inner catch swallows failures, so
                        // they never reach the outer log.
                        Feedback.getFeedback().setReturnError("0");
                        Feedback.sendFeedback(context, book);
                        // Cancelar libro
                        BookDownloadManager.returnItem(book);
                    } catch (Exception ignored) {
                        // Los errores al enviar el feedback se ignoran
                    }

                    break;
                }

            } catch (Exception e) {
                // Cause and message go to the debug log and nothing is rethrown, so the receiver
                // still returns normally.
                Log.d("Excepcion broadcast","Broadcast mensaje" + e.getCause() + e.getMessage());
            }
        }
    }
}
