/*
 * Adapter for search results, where each row shows the match with its surrounding text and a
 * 1-based page label. The joined text is inserted into a string resource and parsed as HTML. Every
 * occurrence of the matched text in the displayed result is then given an orange background span.
 */
package com.evlalio.leamos.reader.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlalio.leamos.R;
import com.rennevio.gvreader.entities.SearchMatch;

import java.util.List;

public class CustomReaderSearchAdapter extends ArrayAdapter<SearchMatch> {

    public CustomReaderSearchAdapter(Context context, List<SearchMatch> objects) {
        super(context, R.layout.reader_search_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SearchMatch searchMatch = getItem(position);
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so the row root's layout parameters are not applied.
            View v = li.inflate(R.layout.reader_search_item, null);

            convertView = v;
        }

        TextView textLine = (TextView) convertView.findViewById(R.id.textLine);
        // The joined snippet passes through an HTML string resource, so it is escaped first.
        String searchString = TextUtils.htmlEncode(searchMatch.getPre() + searchMatch.getText() + searchMatch.getPos());
        // The escaped snippet fills the resource's format argument, and Html.fromHtml turns the
        // resulting markup into styled text.
        Spanned spanned = Html.fromHtml(getContext().getResources().getString(R.string.tv_highlight_insert, searchString));
        textLine.setText(spanned, TextView.BufferType.SPANNABLE);

        setBackground(textLine, searchMatch.getText());
        ((TextView) convertView.findViewById(R.id.tvPage)).setText(getContext().getString(R.string.lbl_page_shortest) + " " + (searchMatch.getPage() + 1));

        return convertView;
    }

    /**
     * Works on a copy of the current text: existing background color spans are dropped first, so
     * rebinding a recycled row does not stack colors. Each search resumes after the previous
     * match, so matches never overlap; for example, "aa" in "aaaa" marks 0 to 2 and 2 to 4.
     * Matching is exact and case-sensitive.
     */
    private void setBackground(TextView textView, String search){
        Spannable raw = new SpannableString(textView.getText());
        BackgroundColorSpan[] spans = raw.getSpans(0, raw.length(), BackgroundColorSpan.class);

        // remove old
        for (BackgroundColorSpan span: spans){
            raw.removeSpan(span);
        }

        int index = TextUtils.indexOf(raw, search);

        // add new
        while (index >= 0) {
            raw.setSpan(new BackgroundColorSpan(getContext().getResources().getColor(R.color.orange)), index,
                    index + search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = TextUtils.indexOf(raw, search, index + search.length());
        }

        textView.setText(raw);
    }
}
