/*
 * Lists table-of-contents entries in toc_item rows. Built from a root item it shows the root's
 * direct children, or nothing for a null root, with delete buttons hidden; built from a list with
 * removable set it shows delete buttons, and pressing one removes the entry, tells the
 * ItemRemovedListener and refreshes the list.
 */
package com.rennevio.gvreader.gui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennevio.gvreader.R;
import com.rennevio.gvreader.entities.TOCItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used to display the table of contents of a book.
 */
public class TOCAdapter extends ArrayAdapter<TOCItem> {
    private int btnDeleteVisibility = View.GONE;

    public TOCAdapter(Context context, TOCItem root) {
        super(context, R.layout.toc_item, (root == null ? new ArrayList<TOCItem>() : root.getSubItems()));
    }

    public TOCAdapter(Context context, List<TOCItem> items, boolean removable) {
        super(context, R.layout.toc_item, items);
        this.btnDeleteVisibility = removable ? View.VISIBLE : View.GONE;
    }

    public interface ItemRemovedListener {
        void onItemRemoved(TOCItem removed);
    }

    /**
     * Starts as a no-op so the delete handler can call it without a null check; setListener
     * ignores null, so it never becomes null.
     */
    private ItemRemovedListener listener = new ItemRemovedListener() {

        @Override
        public void onItemRemoved(TOCItem removed) {
        }
    };

    public void setListener(ItemRemovedListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final TOCItem item = getItem(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.toc_item, null);
            // The visibility is fixed for the adapter's lifetime, so setting it only on inflation
            // also covers recycled rows.
            convertView.findViewById(R.id.btn_delete).setVisibility(btnDeleteVisibility);
        }

        ((TextView) convertView.findViewById(R.id.textLine)).setText(item.getText());

        if (btnDeleteVisibility == View.VISIBLE) {
            convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is removed before the listener runs, so the listener sees the list
                    // already without it.
                    TOCItem item = getItem(position);
                    TOCAdapter.this.remove(item);
                    listener.onItemRemoved(item);
                    TOCAdapter.this.notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }
}
