package com.evlalio.leamos.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalio.leamos.R;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are "title|page" strings. Children are looked up by the title part of the group, and each
 * child is also a "title|page" string.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context _context;
    private final List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private final HashMap<String, List<String>> _listDataChild;
    private final String _currentBookmark;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData, String currentBookmark) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._currentBookmark = currentBookmark;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The key is the text before the first '|'. A group with no entry in the map reports zero
        // children from getChildrenCount.
        String[] group = ((String) this.getGroup(groupPosition)).split("\\|");
        return this._listDataChild.get(group[0])
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        // Every child must contain a '|', otherwise rowSplit[1] throws. For example, "Capítulo
        // 2|14" shows "Capítulo 2" and page "14".
        String[] rowSplit = ((String) getChild(groupPosition, childPosition)).split("\\|");

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText(rowSplit[0]);


        TextView txtPageNumberChild = convertView.findViewById(R.id.lblPageNumberItem);
        txtPageNumberChild.setText(rowSplit[1]);
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String[] group = ((String) this.getGroup(groupPosition)).split("\\|");
        if (this._listDataChild.get(group[0]) == null)
            return 0;
        else
            return this._listDataChild.get(group[0])
                    .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }


        // Headers must also contain a '|' so that parts[1] exists.
        String[] parts = ((String) getGroup(groupPosition)).split("\\|");
        final TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText(parts[0]);

        // The header whose title equals the current bookmark is shown in bold.
        // An expanded group also stays bold, as set by the chevron click.
        if (parts[0].equals(_currentBookmark) || isExpanded)
            lblListHeader.setTypeface(null, Typeface.BOLD);
        else
            lblListHeader.setTypeface(null, Typeface.NORMAL);


        // All header labels share the one listener, which passes the clicked view on to
        // OnTextClick.
        lblListHeader.setOnClickListener(clickListener);

        TextView txtPageNumberHeader = convertView.findViewById(R.id.lblPageNumber);
        txtPageNumberHeader.setText(parts[1]);

        final ImageView chevron = (ImageView) convertView.
                findViewById(R.id.chevron_icon);

        // INVISIBLE rather than GONE keeps the chevron's space, so rows with and without children
        // stay aligned.
        if (getChildrenCount(groupPosition) == 0)
            chevron.setVisibility(View.INVISIBLE);
        else
            chevron.setVisibility(View.VISIBLE);

        chevron.setSelected(isExpanded);

        // The group position is stored in the tag so the click handler reads it from the clicked
        // view.
        chevron.setTag(groupPosition);
        chevron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View imageView) {
                int position = (int) imageView.getTag();
                // isExpanded is the state at bind time. A collapsed group turns bold as it is
                // about to open, and an expanded one turns normal.
                if(!isExpanded)
                    lblListHeader.setTypeface(null, Typeface.BOLD);
                else
                    lblListHeader.setTypeface(null, Typeface.NORMAL);
                OnIndicatorClick(isExpanded, position, imageView);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not survive changes to the data.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Empty hook that subclasses override to react to chevron clicks.
     */
    public void OnIndicatorClick(boolean isExpanded, int groupPosition, View v) {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OnTextClick(v);
        }
    };

    /**
     * Empty hook that subclasses override to react to header text clicks.
     */
    public void OnTextClick(View v) {

    }

}
