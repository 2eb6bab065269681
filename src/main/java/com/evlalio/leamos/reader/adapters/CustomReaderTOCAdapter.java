/*
 * Adapter for table-of-contents entries, built either from one parent entry's sub-items or from a
 * given list whose rows can show a delete button. getItem(String) maps a chapter text to a row
 * position by comparing the texts with spaces removed. The delete button removes the entry and
 * reports it to an ItemRemovedListener, which by default does nothing.
 */
package com.evlalio.leamos.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlalio.leamos.R;
import com.rennevio.gvreader.entities.TOCItem;

import java.util.ArrayList;
import java.util.List;

public class CustomReaderTOCAdapter extends ArrayAdapter<TOCItem> {

    /**
     * Fixed at construction and applied only when a row is first inflated; click handlers are
     * wired only when it is VISIBLE.
     */
    private int btnDeleteVisibility = View.GONE;
    private ItemRemovedListener listener = new ItemRemovedListener() {
        @Override
        public void onItemRemoved(TOCItem item) {

        }
    };

    /**
     * A null parent yields an empty list, and only this constructor sets mList; with the list
     * constructor mList stays null and getItem(String) returns 0.
     */
    public CustomReaderTOCAdapter(Context context, TOCItem parent) {
        super(context, R.layout.toc_item, parent == null ? new ArrayList<TOCItem>() : parent.getSubItems());
        mList = parent == null ? new ArrayList<TOCItem>() : parent.getSubItems();
    }

    public CustomReaderTOCAdapter(Context context, List<TOCItem> items, boolean editTOC){
        super(context, R.layout.toc_item, items);
        btnDeleteVisibility = editTOC ? View.VISIBLE : View.GONE;
    }

    List<TOCItem> mList;

    /**
     * Returns the index of the first entry whose text equals item once all spaces are removed from
     * both, so "Chapter 1" matches "Chapter1". If nothing matches, mList is null or the comparison
     * throws (for example on a null text), the result is 0, the first row.
     */
    public int getItem(String item){
        if(mList == null) return 0;

        try {

            for(int i = 0; i < mList.size(); i++){
                if(getItem(i).getText().replace(" ", "").equals(item.replace(" ", ""))) return i;
            }

        }catch (Exception e){

        }

        return 0;
    }

    public void setListener(ItemRemovedListener listener){
        // Null is ignored, so the field always holds a listener and the delete handler can call it
        // without a check.
        if(listener == null) return;
        this.listener = listener;
    }

    public interface ItemRemovedListener {
        void onItemRemoved(TOCItem item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TOCItem tocItem = getItem(position);
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = li.inflate(R.layout.toc_item, null);
            v.findViewById(R.id.btn_delete).setVisibility(btnDeleteVisibility);

            convertView = v;
        }

        TextView textLine = (TextView) convertView.findViewById(R.id.textLine);
        textLine.setText(tocItem.getText());

        if(btnDeleteVisibility == View.VISIBLE){
            convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is removed, then the listener is told, then the list is refreshed.
                    TOCItem item = getItem(position);
                    remove(item);
                    listener.onItemRemoved(item);
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}
