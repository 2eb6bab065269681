/*
 * Adapter for highlights in the reader's list, drawn in the table-of-contents row layout with the
 * delete button always shown. A titled item shows its title in a separate view, and every item's
 * text line holds the highlight text cut to 60 characters. Deleting removes the item, refreshes
 * the list and then reports the position and item to the optional OnDeleteListener.
 */
package com.evlalio.leamos.reader.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlalio.leamos.R;
import com.rennevio.gvreader.entities.HighlightItem;

import java.util.List;

public class ReaderBookmarkHighlightAdapter extends ArrayAdapter<HighlightItem> {

    /**
     * May be null, in which case a deletion only changes the displayed list.
     */
    private OnDeleteListener deleteListener = null;

    public ReaderBookmarkHighlightAdapter(Context context, List<HighlightItem> objects, OnDeleteListener onDeleteListener) {
        super(context, R.layout.toc_item, objects);

        this.deleteListener = onDeleteListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HighlightItem tocItem = getItem(position);
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = li.inflate(R.layout.toc_item, null);
            v.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            convertView = v;
        }

        // The title view is set to visible or gone on every bind because rows are recycled between
        // titled and untitled items.
        if(tocItem.getTitle() != null && !tocItem.getTitle().isEmpty()){
            TextView title = ((TextView) convertView.findViewById(com.appsflyer.R.id.title));
            title.setVisibility(View.VISIBLE);
            title.setText(tocItem.getTitle());

            TextView textLine = (TextView) convertView.findViewById(R.id.textLine);
            textLine.setText(buildTextWithoutTitle(tocItem));
        }else{
            ((TextView) convertView.findViewById(com.appsflyer.R.id.title)).setVisibility(View.GONE);

            TextView textLine = (TextView) convertView.findViewById(R.id.textLine);
            // Rows without a title use buildTextWithoutTitle for the text line.
            textLine.setText(buildTextWithoutTitle(tocItem));
        }

        convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is passed to the listener after the item has
                // been removed, so it refers to the item's former place.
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

    /**
     * Text of 60 characters or fewer is kept as is, while longer text becomes its first 60
     * characters plus "...", so 75 characters yield 63. The builder is converted straight back to
     * a plain String, so no spans reach the row.
     */
    private String buildTextWithoutTitle(HighlightItem highlightItem){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(highlightItem.getText().length() <= 60 ? highlightItem.getText() : highlightItem.getText().substring(0, 60) + "...");

        return builder.toString();
    }


    public interface OnDeleteListener{
        void onHighlightDeleted(int position, HighlightItem item);
    }
}
