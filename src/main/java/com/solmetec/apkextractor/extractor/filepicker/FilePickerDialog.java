/*
 * Shows a full-screen dialog that browses directories under external storage and reports the
 * chosen directory. createDialog builds the views and a FileListAdapter over the shared items
 * list, and reloadFiles refills that list from currentDir. Tapping a row or pressing Back changes
 * currentDir and reloads. Done passes currentDir's absolute path to the FileChosenListener and
 * dismisses. open must run before any listener callback fires, since it sets activity, listener
 * and the view fields.
 */
package com.solmetec.apkextractor.extractor.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilePickerDialog implements DialogInterface.OnKeyListener,
		View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = FilePickerDialog.class.getSimpleName();
	/**
	 * Read once when the class loads; createDialog always starts browsing here.
	 */
	private static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	private ListView listView = null;
	private TextView emptyView = null;
	private TextView pathView = null;
	private Button doneButton = null;
	private ProgressBar progressBar = null;

	private FileListAdapter adapter = null;
	private ArrayList<FileItem> items = null;
	private File currentDir = null;
	private Activity activity = null;
	private Dialog dialog = null;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");

	private boolean showHidden = false;

	private FileChosenListener listener = null;

	public interface FileChosenListener {
		void onFileChosen(String path, ArrayList<String> files);
	}

	/**
	 * Picks the largest power of 1024 not above size: 1536 gives digitGroups 1 and 1536/1024 =
	 * 1.5, shown as "1.5 KB"; 500 gives 0 and "500 Bytes". Zero or negative sizes return "0 KB".
	 */
	public static String formatSize(long size) {
		String result;

		if (size <= 0) {
			result = "0 KB";
		} else {
			String[] units = {"Bytes", "KB", "MB", "GB", "TB"};
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024.0));
			result = new DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups)) + " " + units[digitGroups];
		}

		return result;
	}

	/**
	 * Files get their formatted size and directories get their child count; a directory whose
	 * listing comes back null keeps "No items".
	 */
	private String describe(File file) {
		String desc = "No items";
		if (file.isFile()) {
			long length = file.length();
			desc = formatSize(length);
		} else {
			File[] files = file.listFiles();
			if (files != null) {
				desc = files.length + " items";
			}
		}
		return desc;
	}

	private void createDialog(String path) {
		currentDir = new File(externalRoot);
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.xml_file_picker_empty_view);
		dialog.setOnKeyListener(this);

		listView = (ListView) dialog.findViewById(R.id.xfpevLvFileList);
		emptyView = (TextView) dialog.findViewById(R.id.xfpevTvEmptyList);
		pathView = (TextView) dialog.findViewById(R.id.xfpevTvCurrentPath);
		doneButton = (Button) dialog.findViewById(R.id.xfpevBtnDone);
		doneButton.setOnClickListener(this);
		progressBar = (ProgressBar) dialog.findViewById(R.id.xfpevRlPbListLoading);

		listView.setOnItemClickListener(this);
		items = new ArrayList<>();
		adapter = new FileListAdapter(activity, items);

		// Items are filled and the path label is set before the adapter is attached to the list.
		reloadFiles();

		listView.setAdapter(adapter);

		progressBar.setVisibility(View.GONE);
	}

	private String formatDate(File f) {
		long date = f.lastModified();
		return dateFormat.format(date);
	}

	/**
	 * Rebuilds items from currentDir: hidden entries are dropped unless showHidden is set, the
	 * rest are sorted directories-first by name, and then only directories are kept. The empty
	 * label shows when nothing remains; an exception leaves items as far as they were filled.
	 */
	private void reloadFiles() {
		try {
			ArrayList<File> dialogItems = new ArrayList<>();
			items.clear();
			File[] filesList = currentDir.listFiles();
			if (filesList != null && filesList.length > 0) {
				for (File f : filesList) {
					if (!f.isHidden() || showHidden) dialogItems.add(f);
				}
				Collections.sort(dialogItems, new FileComparator());
				// Only directories are listed
				for (File f : dialogItems) {
					if (f.isDirectory()) {
						items.add(new FileItem(f, describe(f), formatDate(f)));
					}
				}
				if (items.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			} else emptyView.setVisibility(View.VISIBLE);

			pathView.setText(currentDir.getPath());

			adapter.notifyDataSetChanged();
		} catch (Exception e) {}
	}

	/**
	 * Builds the dialog, starting at the external storage root, and shows it.
	 */
	public void open(Activity activity,
	                 FileChosenListener listener,
					 String path) {

		this.activity = activity;
		this.listener = listener;

		createDialog(path);
		dialog.show();
	}

	/**
	 * Checks if dialog is showing.
	 *
	 * @return true if showing, false if not.
	 */
	public boolean isShowing() {
		// False before open and after dismiss, since dismiss nulls the dialog.
		return dialog != null && dialog.isShowing();
	}

	/** Dismisses dialog. */
	public void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.xfpevBtnDone:
				// The second argument is always null; only the directory path is reported.
				listener.onFileChosen(currentDir.getAbsolutePath(), null);
				dismiss();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.xfpevLvFileList:
				File currentFile = items.get(position).getFile();

				// A tap descends into the tapped directory and rebuilds the list.
				if (currentFile.isDirectory()) {
					currentDir = currentFile;
					progressBar.setVisibility(View.VISIBLE);
					reloadFiles();
					progressBar.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}

	}

	// OnKeyListener

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back climbs to the parent directory, which can go above the external root; at
				// the filesystem root the parent is null and the dialog closes.
				if (currentDir.getParentFile() != null) {
					currentDir = currentDir.getParentFile();
					reloadFiles();
				} else dismiss();
				return true;
			}
		}
		// Returning true here and above marks every key event as handled by this listener.
		return true;
	}

// ===========================================================
// Inner classes
// ===========================================================
	
	private static class FileComparator implements Comparator<File> {
		/**
		 * Directories order before files, and names compare case-insensitively, so "b" and "B" tie
		 * while "a" comes before "B".
		 */
		public int compareFiles(File f1, File f2) {
			if(f1 == f2) {
				return 0;
			}
			if(f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}
			if(f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}
			// Sort alphabetically, ignoring case
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
		
		@Override
		public int compare(File f1, File f2) {
			return compareFiles(f1, f2);
		}
	}
}
