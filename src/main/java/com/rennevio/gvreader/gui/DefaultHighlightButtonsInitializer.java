/*
 * Builds the bar of actions shown for a text selection and wires its copy, e-mail, save and cancel
 * buttons. getView inflates the bar, then init attaches the handlers, handing them the selection
 * surface, highlight list adapter and popup they act on. Each handler asks the owner fragment for
 * the current highlight when clicked, not when init runs. Copy and e-mail pass the highlight text
 * on and hide the bar and surface; save asks for a title before adding the highlight to the book.
 */
package com.rennevio.gvreader.gui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.rennevio.gvreader.HighlightHelper;
import com.rennevio.gvreader.R;
import com.rennevio.gvreader.entities.HighlightItem;
import com.rennevio.gvreader.gui.adapter.HighlightAdapter;
import com.rennevio.gvreader.gui.view.HighlightView;

public class DefaultHighlightButtonsInitializer implements GVReaderGUIFragment.HighlightButtonsInitializer {
    /**
     * Owner fragment; the handlers query it on every click for the live highlight, book and
     * analyzer.
     */
    private GVReaderGUIFragment gvReaderGUIFragment;

    DefaultHighlightButtonsInitializer(GVReaderGUIFragment owner) {
        gvReaderGUIFragment = owner;
    }

    @Override
    public ViewGroup getView(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller decides where the bar goes;
        // layout_ attributes on the XML root have no parent to apply to.
        return (ViewGroup) inflater.inflate(R.layout.highlight_buttons, null, false);
    }

    @Override
    public void init(final ViewGroup view, final HighlightView selectionSurface, final HighlightAdapter adapter, final PopupWindow popup) {
        view.findViewById(R.id.btn_highlight_copy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The highlight is fetched before removeHighlight so its text is still in hand for
                // the clip below.
                HighlightHelper highlight = gvReaderGUIFragment.getHighlight();
                gvReaderGUIFragment.removeHighlight(highlight);
                ClipboardManager clipboard = (ClipboardManager) gvReaderGUIFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getClass().getCanonicalName(), highlight.text);
                clipboard.setPrimaryClip(clip);
                view.setVisibility(View.GONE);
                selectionSurface.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.btn_highlight_email).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HighlightHelper highlight = gvReaderGUIFragment.getHighlight();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, highlight.text);
                // The message/rfc822 type steers the send intent towards apps that handle mail
                // messages.
                intent.setType("message/rfc822");
                gvReaderGUIFragment.startActivity(intent);
                gvReaderGUIFragment.removeHighlight(highlight);
                view.setVisibility(View.GONE);
                selectionSurface.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.btn_highlight_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(context.getString(R.string.ttl_highlight_name));
                alert.setMessage(R.string.lbl_highlight_insert);

                // Set an EditText view to get user input
                final EditText input = new EditText(context);
                alert.setView(input);

                alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Runs only when OK is pressed: the typed text, even if empty, becomes the
                        // title, and the item is added to the book's highlight list before the
                        // analyzer is told and the list and popup refresh.
                        Editable value = input.getText();
                        HighlightItem item = (gvReaderGUIFragment.getHighlightItem());
                        item.setTitle(value.toString());
                        gvReaderGUIFragment.getBook().getReadingInfo().getHighlightList().add(item);
                        gvReaderGUIFragment.getAnalyzer().onHighlightAdded(item);
                        adapter.notifyDataSetChanged();
                        popup.dismiss();
                    }
                });
                alert.show();
                // The bar and surface are hidden right after the dialog opens, not after OK, so
                // they are gone whether or not a title is saved.
                view.setVisibility(View.GONE);
                selectionSurface.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.btn_highlight_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel does no work of its own; the fragment ends the selection.
                gvReaderGUIFragment.onSelectionCanceled();
            }
        });
    }
}
