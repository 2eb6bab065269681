/*
 * Represents either a highlight (type "h") or a bookmark (type "b") in a book, and keeps every
 * loaded one in a single static list backed by the Cognito sync dataset named "bookmarks".
 * loadHighlights fills this list from the dataset's records through add. add skips any entry whose
 * text equals one already held; otherwise it persists the entry and keeps it. Callers then filter
 * the list by type and by book ISBN and convert the entries into the reader's HighlightItem and
 * TOCItem objects. Each entry is stored under its index as key, and getNewIndex finds the first
 * unused numeric key. The delete methods remove dataset records and drop entries from memory once
 * a sync succeeds.
 */
package com.evlalio.leamos.models;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.google.gson.Gson;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager;
import com.evlalio.leamos.utils.EventsManager;
import com.rennevio.gvreader.entities.Bookmark;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.entities.TOCItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Highlight implements Comparable<Highlight> {



    private String name;
    private String type;
    private String start;
    private String end;
    private String text;
    /**
     * persist stores the entry under this key, and deleteHighlight removes the record under it.
     */
    private String index;
    private String timestamp;
    private String idBook;
    /**
     * Type "b" entries pass this page, with the bookmark CFI, to the reader's Bookmark; type "h"
     * entries use start and end instead.
     */
    private String page;
    private String paginaBookmarkEpubCfi; // To bookmark of EpubCfi
    private String startHighlightEpubCfi; // From highlight of EpubCfi
    private String endHighlightEpubCfi; // To highlight of EpubCfi

    /**
     * Holds entries of every book and of both types; the getters below return filtered copies, not
     * this list.
     */
    private static ArrayList<Highlight> mHighlights = new ArrayList<>();
    /**
     * Used only by getNewIndex; it only grows during the process, and clear does not reset it.
     */
    private static int newKey = 0;

    /**
     * Returns a new list of the type "h" entries; an entry with a null type throws here.
     */
    public static ArrayList<Highlight> getHighlights() {
        ArrayList<Highlight> hist = new ArrayList<>();
        if (mHighlights != null) {
            for (int i = 0; i< mHighlights.size(); i++) {
                if ((mHighlights.get(i).getType()).equals("h")){
                    hist.add(mHighlights.get(i));
                }
            }
        }
        return hist;
    }

    /**
     * Same scan as getHighlights, for type "b" entries.
     */
    public static ArrayList<Highlight> getBookmarks() {
        ArrayList<Highlight> hist = new ArrayList<>();
        if (mHighlights != null) {
            for (int i = 0; i< mHighlights.size(); i++) {
                if ((mHighlights.get(i).getType()).equals("b")){
                    hist.add(mHighlights.get(i));
                }
            }
        }
        return hist;
    }


    /**
     * Start is paired with the start CFI and end with the end CFI to form the two ends of each
     * item. A book with a null ISBN yields an empty list. The reading-data event fires on every
     * call, even when nothing matched.
     */
    public static ArrayList<HighlightItem> getHighlightItems(Book book) {
        ArrayList<HighlightItem> highlights = new ArrayList<>();
        for(Highlight highlight : mHighlights) {
            if(book.getIsbn() != null) {
                if ((book.getIsbn()).equals(highlight.getIdBook())) {
                    if ((highlight.getType()).equals("h")) {
                        HighlightItem item = new HighlightItem();
                        item.setText(highlight.getText());
                        item.setBookmarkFrom(new Bookmark(highlight.getStart(), highlight.getStartHighlightEpubCfi()));
                        item.setBookmarkTo(new Bookmark(highlight.getEnd(), highlight.getEndHighlightEpubCfi()));
                        item.setTitle(highlight.getName());
                        item.setDate(highlight.getDate());
                        highlights.add(item);

                    }
                }
            }
        }
        EventDispatcher.bookReadingDataLoaded(book);
        return highlights;
    }

    /**
     * Each item points at the stored page and bookmark CFI and is labelled with the entry's name;
     * a book with a null ISBN yields an empty list.
     */
    public static ArrayList<TOCItem> getBookmarkItems(Book book) {
        ArrayList<TOCItem> tocItems = new ArrayList<>();
        for(int i=0; i<mHighlights.size(); i++) {
            if(book.getIsbn() != null) {
                if ((book.getIsbn()).equals(mHighlights.get(i).getIdBook())) {
                    if ((mHighlights.get(i).getType()).equals("b")) {
                        TOCItem item = new TOCItem();
                        item.setBookmark(new Bookmark(mHighlights.get(i).getPage(), mHighlights.get(i).getPaginaBookmarkEpubCfi()));
                        item.setText(mHighlights.get(i).getName());
                        tocItems.add(item);
                    }
                }
            }
        }
        return tocItems;
    }

    /**
     * Does nothing until the sync client is initialised. Records with null values are removed from
     * the dataset instead of being parsed, and a record that fails to parse is skipped. Entries go
     * through add, so duplicates by text are dropped and each new entry is persisted again, which
     * starts one sync thread per entry.
     */
    public static void loadHighlights(){
        if (!CognitoSyncClientManager.isInit()) return;
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks");
        Gson gson = new Gson();
        List<Record> records = dataset.getAllRecords();
        String value;
        for(Record record : records) {
            try {
                value = record.getValue();
                if(value == null){
                    dataset.remove(record.getKey());
                    continue;
                }
                Highlight highlight = gson.fromJson(value, Highlight.class);
                add(highlight);
            }catch (Exception e){
            }
        }
    }

    /**
     * Removes this book's records from the dataset only; in-memory entries stay, and no sync is
     * started here.
     */
    public static void removeHighlights(Book book){
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks");
        Gson gson = new Gson();
        List<Record> lstRecords = dataset.getAllRecords();
        for(Record record : lstRecords) {
            try {
                Highlight highlight = gson.fromJson(record.getValue(), Highlight.class);
                // A record with a null value or a null book id throws and is skipped by the catch.
                if(highlight.getIdBook().equals(book.getIsbn())){
                    dataset.remove(record.getKey());
                }
            }catch (Exception e){}
        }
    }

    /**
     * Matches by book id; an entry whose book id is null throws out of this loop.
     */
    public static ArrayList<Highlight> getHighlightsForBook(Book book) {
        ArrayList<Highlight> highlights = new ArrayList<>();
        for(Highlight highlight : mHighlights) {
            if(highlight.getIdBook().equals(book.getIsbn())) {
                highlights.add(highlight);
            }
        }
        return highlights;
    }

    /**
     * Duplicates are judged by exact text only, across all books and both types, so a bookmark
     * with the same text as a highlight in another book is dropped. Stored entries with null text
     * are passed over by the catch.
     */
    public static void add(Highlight highlight){
        boolean encontrado = false;
        for (int i = 0; i< mHighlights.size(); i++) {
            try{
                String objHighlight = mHighlights.get(i).getText();
                if (objHighlight.equals(highlight.getText())) {
                    encontrado = true;
                    break;
                }
            } catch (Exception e) { }
        }
        if(!encontrado){
            // persist writes on its own thread, so the record reaches the dataset after the entry
            // is already visible in memory.
            highlight.persist();
            mHighlights.add(highlight);
        }

    }

    /**
     * The item comes without its index: the stored entry it matches (by name when the name is
     * non-empty, otherwise the first entry whose text contains this text) has its dataset record
     * removed at once, and is removed from memory only after a successful sync.
     */
    public static void deleteHighlight(final Highlight itemHighlight){
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks");
        for (Highlight stored : mHighlights) {
            if (itemHighlight.matches(stored)) {
                // The stored entry's index is used because the passed item has none. With no match
                // nothing is removed, but the sync below still runs.
                dataset.remove(stored.index);
                break;
            }
        }

        // Memory changes only in the success callback, so after a failed sync the entry stays in
        // the list while its record is already gone from the dataset.
        dataset.synchronize(new DefaultSyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List newRecords) {

                for (int i = 0; i< mHighlights.size(); i++) {
                    if (itemHighlight.matches(mHighlights.get(i))) {
                        mHighlights.remove(i);
                        break;
                    }
                }
            }
        });
    }

    /**
     * A non-empty name matches on an equal name. An empty name matches any entry whose text
     * contains this item's text, so an empty text matches every entry that has text. A null name
     * throws.
     */
    private boolean matches(Highlight stored) {
        return (!getName().isEmpty() && getName().equals(stored.getName())) ||
                (getName().isEmpty() && stored.getText() != null && stored.getText().contains(getText()));
    }

    /**
     * Deletes the whole dataset, and clears memory only after a successful sync.
     */
    public static void deleteHighlights(){
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks");
        dataset.delete();

        dataset.synchronize(new DefaultSyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List newRecords) {
                mHighlights.clear();
            }
        });
    }

    /**
     * Swaps in a new empty list without touching the dataset.
     */
    public static void clear() {
        mHighlights = new ArrayList<>();
    }

    /**
     * Orders by book id only, so entries of one book compare equal; a null book id on either side
     * throws.
     */
    @Override
    public int compareTo(Highlight obj) {
        int cmp = this.idBook.compareTo(obj.idBook);
        return cmp;
    }

    /**
     * Serialises the whole object with Gson, writes it under its index and then syncs. The work
     * runs on a new thread, so the call returns at once. A failed put is logged, and the sync
     * still runs.
     */
    public void persist() {
        final Highlight item = this;
        // Store the item and synchronize the dataset on a background thread
        Thread t = new Thread() {
            public void run() {

                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks");
                try {
                    Gson gson = new Gson();
                    String json = gson.toJson(item);
                    // A null index is stored under the key "null".
                    dataset.put(String.valueOf(item.getIndex()), json);
                } catch (Exception e) {
                    EventsManager.log(e);
                }

                dataset.synchronize(new DefaultSyncCallback() {
                    @Override
                    public void onSuccess(Dataset dataset, List newRecords) { }
                });
            }
        };
        t.start();
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    public String getStart() {
        return start;
    }
    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }
    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * The date lives in the timestamp field, so it appears as "timestamp" in the stored JSON.
     */
    public String getDate() { return timestamp; }
    public void setDate(String date) { this.timestamp = date; }

    public void setType(String type) { this.type = type; }
    public String getType() {
        return type;
    }

    public String getIdBook() {
        return idBook;
    }
    public void setIdBook(String idBook) { this.idBook = idBook; }

    public String getPage() {
        return page;
    }
    public void setPage(String page) { this.page = page; }

    public String getPaginaBookmarkEpubCfi() { return paginaBookmarkEpubCfi; }
    public void setPaginaBookmarkEpubCfi(String paginaBookmarkEpubCfi) { this.paginaBookmarkEpubCfi = paginaBookmarkEpubCfi; }

    public String getStartHighlightEpubCfi() { return startHighlightEpubCfi; }
    public void setStartHighlightEpubCfi(String startHighlightEpubCfi) { this.startHighlightEpubCfi = startHighlightEpubCfi; }

    public String getEndHighlightEpubCfi() { return endHighlightEpubCfi; }
    public void setEndHighlightEpubCfi(String endHighlightEpubCfi) { this.endHighlightEpubCfi = endHighlightEpubCfi; }

    /**
     * Probes the dataset upward from the counter and returns the first key that has no value; with
     * keys 0 and 1 taken and the counter at 0, it returns "2". The counter stops at the returned
     * key, so that key must be put before the next call will return a different one.
     */
    public static String getNewIndex(){
        // find the first free key
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset("bookmarks");
        while(dataset.get(String.valueOf(newKey)) != null){
            newKey++;
        }
        return String.valueOf(newKey);
    }

    private static String getField(JSONObject object, String fieldName) {
        String empty = "";
        try {
            String field = object.getString(fieldName);
            if (field != null && !field.equals("null")) {
                return field;
            } else {
                return empty;
            }
        } catch (JSONException e) {
            return empty;
        }
    }
}
