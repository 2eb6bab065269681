/*
 * Shows each search match as one row: the lbl_page label, the 1-based page number, then the text
 * before the match, the match in bold and the text after it.
 */
package com.rennevio.gvreader.gui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennevio.gvreader.R;
import com.rennevio.gvreader.entities.SearchMatch;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<SearchMatch> {

    public SearchAdapter(Context context, List<SearchMatch> objects) {
        super(context, R.layout.toc_item, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SearchMatch item = getItem(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.toc_item, null);
        }

        // SearchMatch text
        String out = getContext().getString(R.string.lbl_page) + " " + (item.getPage() + 1) + " - " + TextUtils.htmlEncode(item.getPre()) + "<b>" + TextUtils.htmlEncode(item.getText()) + "</b>" + TextUtils.htmlEncode(item.getPos());
        ((TextView) convertView.findViewById(R.id.textLine)).setText(Html.fromHtml(out));

        return convertView;
    }


}
