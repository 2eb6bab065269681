/*
 * Builds the row of highlight action buttons that the reader fragment shows over a text selection,
 * inflating it once and returning it through getView. After construction, the two-argument init
 * must be called to wire the buttons. The notes button hands control to the fragment's note
 * creation. The mark button takes the fragment's current highlight, stores it in the book's
 * reading info, reports it to the fragment's analyzer and appends it to the list adapter. Either
 * button then hides both this row and the highlight view.
 */
package com.evlalio.leamos.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evlalio.leamos.R;
import com.evlalio.leamos.reader.adapters.CustomReaderBookmarkAdapter;
import com.evlalio.leamos.reader.adapters.ReaderBookmarkHighlightAdapter;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.gui.view.HighlightView;

public class CustomHighlightButtonsInitializer implements CustomGVReaderGUIFragment.HighlightButtonsInitializer {

    /**
     * Inflated in the constructor without being attached, so the fragment's view only supplies
     * layout parameters, and the fragment must already have a context at that point.
     */
    private final ViewGroup mViewGroup;
    private final CustomGVReaderGUIFragment gvReaderGUIFragment;

    public CustomHighlightButtonsInitializer(CustomGVReaderGUIFragment gvReaderGUIFragment) {
        this.gvReaderGUIFragment = gvReaderGUIFragment;

        mViewGroup = (ViewGroup) LayoutInflater.from(gvReaderGUIFragment.getContext())
                .inflate(R.layout.custom_reader_highlight_buttons, (ViewGroup) gvReaderGUIFragment.getView(), false);

    }

    @Override
    public ViewGroup getView() {
        return mViewGroup;
    }

    @Override
    public void init(HighlightView highlightView, ReaderBookmarkHighlightAdapter textMarksAdapter, final PopupWindow popupWindow) {

    }

    public void init(final HighlightView highlightView, final CustomReaderBookmarkAdapter textMarksAdapter) {
        mViewGroup.findViewById(R.id.btn_notes_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gvReaderGUIFragment.initNotesCreation();
                mViewGroup.setVisibility(View.GONE);
                highlightView.setVisibility(View.GONE);
            }
        });

        mViewGroup.findViewById(R.id.btn_text_mark_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HighlightItem highlightItem = gvReaderGUIFragment.getHighlightItem();
                // The title is cleared so the item is saved as a plain mark with no note;
                // CustomReaderBookmarkAdapter collapses the note line when the title is empty.
                highlightItem.setTitle("");
                // The highlight goes into the book's own highlight list and to the analyzer before
                // the visible adapter receives it.
                gvReaderGUIFragment.getBook().getReadingInfo().getHighlightList().add(highlightItem);
                gvReaderGUIFragment.getAnalyzer().onHighlightAdded(highlightItem);

                textMarksAdapter.add(highlightItem);
                mViewGroup.setVisibility(View.GONE);
                highlightView.setVisibility(View.GONE);
            }
        });
    }

}
