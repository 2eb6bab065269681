/*
 * Builds a dialog that lists one directory of external storage at a time, showing subdirectories
 * and files whose names end in a given extension. The constructor makes a ListView backed by
 * FileAdapter. Tapping a directory re-lists the adapter in place, and tapping a file passes it to
 * the listener, which must be set before then. chooseFile wraps that same list in an AlertDialog.
 * Below the storage root the first row is the parent directory, drawn as "..".
 */
package com.rennevio.gvreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple file dialog 
 */

public class FileDialog
{
  // file selection event handling
  public interface FileDialogListener
  {
    /**
     * Called from the list's click handler; this class does not dismiss the dialog afterwards.
     */
    public void onChosenFile(File chosenFile);
  }

  // receives the chosen file through onChosenFile
  private FileDialogListener listener;
  private ListView list;
  private FileAdapter adapter;
  /**
   * The root the browser never climbs above; no ".." row is offered here.
   */
  private File sdCardDirectory;
  private Context context;
  /**
   * Matched against lower-cased file names, so an extension only matches when it is given in lower
   * case.
   */
  private String[] extensions;

  /**
   * @param context
   * @param initDirectory from which inside external storage
   * @param extensions selectable extensions
   */
  public FileDialog(Context context, File initDirectory, String[] extensions)
  {
    this.context = context;
    sdCardDirectory = Environment.getExternalStorageDirectory();
    this.extensions = extensions;
    
    // setup the array adapter to be used for the ListView
    adapter = new FileAdapter(context, sdCardDirectory, initDirectory == null ? sdCardDirectory: initDirectory);
    
    // setup the ListView and its onItemClick handler
    list = new ListView(context);
    list.setVisibility(ListView.VISIBLE);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
    	// Below the root, row 0 is the parent directory, so tapping it goes up one level through
    	// the directory branch.
    	File chosenFile = adapter.getItem(position);
        if (chosenFile.isDirectory())
        {
          adapter.setFiles(chosenFile);
        }
        else
        {
          listener.onChosenFile(chosenFile);
        }
      }
    });

  }

  public void setListener(FileDialogListener listener)
  {
    this.listener = listener;
  }

  /**
   * Show file dialog
   */
  public Dialog chooseFile()
  {
	try
	{
		sdCardDirectory.getCanonicalPath();
	}
	catch (IOException ioe)
	{
		ioe.printStackTrace();
	}
	
	// The dialog is built but not shown; the caller shows it.
	Dialog dlg = createChooserDialog().create();
    return dlg;
  }

  private AlertDialog.Builder createChooserDialog()
  {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

    dialogBuilder.setView(list);

    return dialogBuilder;
  }

  // inner class to handle the FileDialog's filesystem interactions
  class FileAdapter extends ArrayAdapter<File>
  {
    File dir;
    private File rootDir;

    public FileAdapter(Context context, File rootDir, File initDir)
    {
      // Rows inflate file_chooser_item, and the base adapter fills R.id.name with each File's
      // toString, which getView then overwrites.
      super(context, R.layout.file_chooser_item, R.id.name);
      this.rootDir = rootDir;
      setFiles(initDir);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View currentView = super.getView(position, convertView, parent);

      // parent directory row
      if (position == 0 && !dir.equals(rootDir))
      {
        ((TextView)currentView.findViewById(R.id.name)).setText("..");
        ((ImageView)currentView.findViewById(R.id.icon)).setImageResource(android.R.drawable.ic_menu_revert);
      }
      else
      {
        // the file's name is slapped into the TextView
        ((TextView)currentView.findViewById(R.id.name)).setText(getItem(position).getName());

        // with a folder or file icon
        ((ImageView)currentView.findViewById(R.id.icon)).setImageResource(getItem(position).isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
      }

      return currentView;
    }

    public void setFiles(File dir)
    {
      this.dir = dir;

      List<File> dirs = new ArrayList<File>();
      // At the root no parent entry is added, so only files and subdirectories appear.
      if (!dir.equals(rootDir))
      {
        dirs.add(dir.getParentFile());
      }

      File[] fList = dir.listFiles(
    		  new FileFilter()
    		  {
    		    public boolean accept(File file)
    		    {
    		      if (file.isDirectory())
    		        return true;
    		      
    		      // An extension matches only at the end of the name: with "epub", "book.epub"
    		      // gives index 5, which equals 9-4, so it passes, while "epub.txt" gives index 0
    		      // and fails.
    		      int nLength = extensions.length;
    		      for (int i = 0; i < nLength; i++)
    		      {
    		    	  int idx = file.getName().toLowerCase().indexOf(extensions[i]);
    		    	  if (idx != -1 && idx == file.getName().length() - extensions[i].length())
    		    		  return true;
    		      }
      
    		      return false;
    		    }
    		  }
      );
      
      // listFiles returns null when the path cannot be listed, leaving only the parent entry, if
      // there is one.
      if (fList != null)
      {
    	  for (File file : fList)
    	  {
    		  dirs.add(file);
    	  }
      }

      // Orders the parent entry first, then directories before files, each group by
      // case-insensitive name; for example "..", "Books", "music", "a.epub".
      Collections.sort(dirs, new Comparator<File>()
      {
        public int compare(File item1, File item2)
        {
          if(item1.isDirectory() && dir.getParentFile().equals(item1)) return -1;
          if(item2.isDirectory() && dir.getParentFile().equals(item2)) return 1;
          if((item1.isDirectory() && item2.isDirectory()) || (item1.isFile() && item2.isFile()))
          {
            return item1.getName().compareToIgnoreCase(item2.getName());
          }
          else if (item1.isDirectory() && item2.isFile())
          {
            return -1;
          }
          return 1;
        }
      });
      // Replaces the list contents and refreshes the ListView, so the new directory shows in the
      // open dialog.
      clear();
      addAll(dirs);
      notifyDataSetChanged();
    }
  }
}
