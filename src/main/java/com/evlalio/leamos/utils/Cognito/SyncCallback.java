package com.evlalio.leamos.utils.Cognito;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.evlalio.leamos.events.EventDispatcher;

import java.util.List;

/**
 * Synchronisation of the user's books: once a dataset is synchronised, the screens showing the
 * books are told (BooksSyncEvent). Conflicts and failures are handled as DefaultSyncCallback does.
 */
public class SyncCallback extends DefaultSyncCallback {

    @Override
    public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
        super.onSuccess(dataset, updatedRecords);
        EventDispatcher.booksSync();
    }
}
