/*
 * Builds a small folder tree on Robolectric's emulated external storage and drives the file picker
 * dialog through its list view. The dialog is given a root folder and the ".epub" extension. The
 * test reads rows through the adapter and clicks them with performItemClick. Clicking a folder
 * lists its contents in the same list, and clicking a matching file hands that file to the
 * listener.
 */
package com.rennevio.gvreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDialogTest {

    /**
     * Inflates the row at the given position, with no recycled view, and reads its name label, so
     * names are checked as the row would show them.
     */
    static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void listsAFolderAndPicksAFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File books = new File(Environment.getExternalStorageDirectory(), "libros");
        new File(books, "cuentos").mkdirs();
        // This text file does not match the ".epub" filter and must not appear in the listing.
        new File(books, "nota.txt").createNewFile();
        File epub = new File(books, "cuentos/Faro.EPUB");
        // The upper-case extension shows that the filter matches ".epub" regardless of case.
        epub.createNewFile();

        FileDialog dialog = new FileDialog(app, books, new String[] {".epub"});
        List<File> chosen = new ArrayList<>();
        dialog.setListener(chosen::add);
        ListView list = (ListView) shadowOf((AlertDialog) dialog.chooseFile()).getView();

        // Two rows: ".." first, then the only folder. The text file is filtered out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("..", name(list, 0));
        assertEquals("cuentos", name(list, 1));

        // Position 1 is the folder, and clicking it relists the same list with the folder's
        // contents.
        list.performItemClick(null, 1, 1);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Faro.EPUB", name(list, 1));
        // Position 1 now holds the EPUB, and clicking it hands the file to the listener.
        list.performItemClick(null, 1, 1);
        assertEquals(epub, chosen.get(0));
    }
}
