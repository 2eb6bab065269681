/*
 * Records which books a user opened and when, as JSON values keyed by book id in the Cognito Sync
 * dataset lastOpenBooks. save writes a record, remove deletes one, and loadMyBooks reads them all
 * back so getLastTwoMonthBooks and getMyFinishedBooks can split them at a 61-day cutoff, newest
 * first. Only syncData waits for CognitoSyncClientManager.isInit; the other paths call getInstance
 * directly.
 */
package com.evlalio.leamos.models

import android.os.Handler
import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback
import com.google.gson.Gson
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager
import com.evlalio.leamos.utils.Cognito.SyncCallback
import org.json.JSONObject
import java.util.Date

class MyBook(val id: String, val isAudio: Boolean, val isKids: Boolean, var timestamp: Long) {

    companion object {
        /**
         * Shared buffer that every loadMyBooks call clears and refills.
         */
        var myList = ArrayList<MyBook>()

        /**
         * 61 × 86,400,000 ms = 5,270,400,000.
         */
        const val TWO_MONTH_DIFF: Long = (61 * 24 * 60 * 60 * 1000L)

        const val JSON_ID = "id"
        const val JSON_IS_AUDIO = "isAudio"
        const val JSON_IS_KIDS = "isKids"
        const val JSON_TIMESTAMP = "timestamp"

        @JvmStatic
        private fun loadMyBooks(): List<MyBook> {
            val ds: Dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("lastOpenBooks")
            myList.clear()

            if(ds.getAllRecords().size == 0) return myList

            for (record in ds.getAllRecords()) {
                // A record with invalid JSON or a missing field throws here and is skipped, so the
                // remaining records still load.
                try {
                    val data: String = record.getValue().toString()
                    val json = JSONObject(data)
                    val id = json.getString(JSON_ID)
                    val isAudio = json.getBoolean(JSON_IS_AUDIO)
                    val isKids = json.getBoolean(JSON_IS_KIDS)
                    val timestamp = json.getLong(JSON_TIMESTAMP)
                    myList.add(MyBook(id, isAudio, isKids, timestamp))
                }
                catch (e: Exception) {
                    e.toString()
                }
            }

            return myList
        }

        @JvmStatic
        fun getLastTwoMonthBooks(isKids: Boolean = false): ArrayList<MyBook> {
            // Example: now = 10,000,000,000 gives a cutoff of 4,729,600,000, and a book stamped
            // exactly at the cutoff does not count as recent.
            val twoMonthAgo = Date().time - TWO_MONTH_DIFF

            var list = loadMyBooks().filter {
                try {
                    it.isKids == isKids && it.timestamp > twoMonthAgo
                }
                catch (e: Exception) {
                    false
                }
            }.sortedByDescending {
                it.timestamp
            }

            return ArrayList(list)
        }

        @JvmStatic
        fun getMyFinishedBooks(isKids: Boolean = false): ArrayList<MyBook> {
            val twoMonthAgo = Date().time - TWO_MONTH_DIFF

            var list = loadMyBooks().filter {
                try {
                    // Uses <= where the recent list uses >, so against one cutoff each book lands
                    // in exactly one of the two lists.
                    it.isKids == isKids && it.timestamp <= twoMonthAgo
                }
                catch (e: Exception) {
                    false
                }
            }.sortedByDescending {
                it.timestamp
            }

            return ArrayList(list)
        }

        @JvmStatic
        fun newInstanceFromBook(book: Book): MyBook {
            // The id is the ISBN, or the UPC when the ISBN is null, and the cast throws if both
            // are null. The timestamp is the current time.
            return MyBook((book.isbn ?: book.itemUpc) as String, book.isAudiobook, book.isFromKids, Date().time)
        }

        @JvmStatic
        fun syncData() {
            // Handler() needs a Looper on the calling thread. The runnable reposts itself every
            // 150 ms until the manager is initialised, then syncs once connectivity allows.
            var handler = Handler()
            handler.post(object : Runnable {
                override fun run() {
                    if(!CognitoSyncClientManager.isInit()) handler.postDelayed(this, 150)
                    else {
                        val dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("lastOpenBooks")
                        dataset.synchronizeOnConnectivity(SyncCallback())
                    }
                }
            })
        }

        @JvmStatic
        fun remove(book: Book) {
            Thread{
                val dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("lastOpenBooks")
                dataset?.let {
                    // Uses the same ISBN-or-UPC key as newInstanceFromBook, so this deletes the
                    // record that save wrote.
                    val id = (book.isbn ?: book.itemUpc) as String
                    dataset.remove(id)
                    dataset.synchronize(object : DefaultSyncCallback() {})
                }
            }.start()
        }
    }

    fun save() {
        val gson = Gson()
        // Gson writes the fields under the names id, isAudio, isKids and timestamp, which match
        // the JSON_ keys that loadMyBooks reads.
        val myJSON: String = gson.toJson(this)

        val ds = CognitoSyncClientManager.getInstance().openOrCreateDataset("lastOpenBooks")
        // The record key is the book id, so saving a book again overwrites its earlier entry. It is
        // stored before save returns, so a BooksSyncEvent dispatched next reads it; the sync runs off
        // the calling thread.
        ds.put(id, myJSON)
        Thread {
            ds.synchronize(object : DefaultSyncCallback() {})

        }.start()
    }

    /**
     * Sets the timestamp to the given value.
     */
    fun setCustomTimestamp(timestamp: Long){
        this.timestamp = timestamp
    }
}
