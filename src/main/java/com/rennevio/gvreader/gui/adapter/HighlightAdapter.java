/*
 * Lists a book's highlights in toc_item rows, each with a visible delete button and a bold title
 * followed by the start of the highlighted text. Deleting a row removes the item from the
 * adapter's list, refreshes the view and then tells the optional OnDeleteListener the old position
 * and the removed item.
 */
package com.rennevio.gvreader.gui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennevio.gvreader.R;
import com.rennevio.gvreader.entities.HighlightItem;

import java.util.List;

/**
 * Adapter used to display the highlights of a book.
 */
public class HighlightAdapter extends ArrayAdapter<HighlightItem> {
    public interface OnDeleteListener {
        void onHighlightDeleted(int position, HighlightItem removed);
    }

    /**
     * May be null; deletes then happen with no callback.
     */
    private OnDeleteListener deleteListener = null;

    public HighlightAdapter(Context context, List<HighlightItem> objects, OnDeleteListener deleteListener) {
        super(context, R.layout.toc_item, objects);
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final HighlightItem item = getItem(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.toc_item, null);
            // Only freshly inflated rows need this; recycled rows from this adapter already show
            // the button.
            convertView.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
        }
        ((TextView) convertView.findViewById(R.id.textLine)).setText(buildText(item));

        // Reattached on every bind because a recycled row may now stand for a different position;
        // the item is looked up again when the button is pressed.
        convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HighlightItem removed = getItem(position);
                HighlightAdapter.this.remove(removed);
                HighlightAdapter.this.notifyDataSetChanged();
                if (deleteListener != null) {
                    deleteListener.onHighlightDeleted(position, removed);
                }
            }
        });

        return convertView;
    }

    private CharSequence buildText(HighlightItem item) {
        SpannableStringBuilder str = new SpannableStringBuilder();
        str.append(item.getTitle());
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
        // Texts of 30 characters or fewer appear whole; a 45-character text shows its first 30
        // characters followed by "...".
        str.append(" - " + (item.getText().length() <= 30 ? item.getText() : item.getText().substring(0, 30) + "..."));
        return str;
    }
}
