/*
 * List adapter for saved highlights that shows each item's note title, quoted text and date in a
 * bookmark row and lets the user delete rows. A delete removes the item from the adapter's list,
 * refreshes the view and then reports the position and item to the optional OnDeleteListener, so
 * the owner can update its own storage.
 */
package com.evlalio.leamos.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlalio.leamos.R;
import com.rennevio.gvreader.entities.HighlightItem;

import java.util.List;

public class CustomReaderBookmarkAdapter extends ArrayAdapter<HighlightItem> {

    /**
     * May be null, in which case a deletion only changes the displayed list.
     */
    private OnDeleteListener deleteListener = null;

    public CustomReaderBookmarkAdapter(Context context, List<HighlightItem> books, OnDeleteListener onDeleteListener) {
        super(context, R.layout.bookmark_item, books);

        this.deleteListener = onDeleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HighlightItem tocItem = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_item, parent, false);
        }

        TextView tvNote = (TextView) convertView.findViewById(R.id.bookmark_note);
        // A recycled row may still have zero height from an untitled item, so a titled item first
        // restores the minimum and maximum height. An untitled item collapses the note view to
        // zero height rather than clearing its text.
        if(tocItem.getTitle() != null && !tocItem.getTitle().isEmpty()){
            tvNote.setMinHeight(0);
            tvNote.setMaxHeight(Integer.MAX_VALUE);
            tvNote.setText(tocItem.getTitle());
        }else{
            tvNote.setHeight(0);
        }

        TextView tvText = (TextView) convertView.findViewById(R.id.bookmark_text);
        tvText.setText(tocItem.getText());

        TextView tvDate = (TextView) convertView.findViewById(R.id.bookmark_date);
        if(tocItem.getDate() != null){
            tvDate.setText(tocItem.getDate());
        }else{
            // A missing date is written as empty text so a recycled row never shows another item's
            // date.
            tvDate.setText("");
        }

        convertView.findViewById(R.id.delete_bookmark_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time; the listener is replaced on every bind,
                // so it matches the row's current item.
                HighlightItem item = getItem(position);
                remove(item);
                notifyDataSetChanged();

                if(deleteListener != null){
                    deleteListener.onHighlightDeleted(position, item);
                }
            }
        });

        return convertView;
    }

    public interface OnDeleteListener{
        void onHighlightDeleted(int position, HighlightItem item);
    }
}
