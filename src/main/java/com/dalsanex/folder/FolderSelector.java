/*
 * Keeps the folder being browsed in current and its visible subfolder names in folders, both
 * rebuilt by browse. FolderAdapter draws fixed rows ahead of those names: row 0 creates a folder,
 * and row 1 climbs to the parent except at the root. firstFolderRow gives the number of these
 * rows, and the click handler and getView both use it to turn a list position into an index into
 * folders. The confirm button returns current as it stands at the moment of the tap.
 */
package com.dalsanex.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanex.arrowview.ArrowView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse the folders of external storage and pick one. The chosen absolute path is
 * returned with RESULT_OK as the result Intent's action. Extras: btnTitle labels the confirm
 * button, showHidden also lists dot folders.
 */
public class FolderSelector extends Activity {
	/**
	 * The top of browsing: at this folder the ".." row is left out, so the list offers no way
	 * above it.
	 */
	private File root;
	private File current;
	private boolean showHidden;
	/**
	 * Bare names relative to current; browse swaps in a new sorted list, which is fine because the
	 * adapter reads this field on every call.
	 */
	private ArrayList<String> folders = new ArrayList<String>();
	private FolderAdapter adapter;
	private TextView pathView;
	private ArrowView noFolders;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.folderselector);
		setTitle(R.string.selectFolder);
		// Read before the first browse, which applies it.
		showHidden = getIntent().getBooleanExtra("showHidden", false);
		root = Environment.getExternalStorageDirectory();
		current = root;

		pathView = (TextView) findViewById(R.id.TextView01);
		noFolders = (ArrowView) findViewById(R.id.arrowView1);
		noFolders.setContent(getString(R.string.no_folders));
		ListView list = (ListView) findViewById(R.id.ListView01);
		adapter = new FolderAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 makes a new folder, row 1 goes up (except at the root), the rest are
				// folders.
				if (position == 0) {
					newFolderDialog();
				} else if (position == 1 && !isRoot()) {
					browse(current.getParentFile());
				} else {
					// For example, below the root position 3 maps to folders index 1, while at the
					// root position 1 maps to index 0.
					browse(new File(current, folders.get(position - firstFolderRow())));
				}
			}
		});

		Button select = (Button) findViewById(R.id.Button01);
		String btnTitle = getIntent().getStringExtra("btnTitle");
		if (btnTitle != null) {
			select.setText(btnTitle);
		}
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent(current.getAbsolutePath()));
				finish();
			}
		});
		findViewById(R.id.Button02).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Runs last because browse needs pathView, noFolders and adapter to be set up.
		browse(current);
	}

	private boolean isRoot() {
		return current.getAbsolutePath().equals(root.getAbsolutePath());
	}

	/**
	 * The count of fixed rows ahead of the folders, 1 or 2.
	 */
	private int firstFolderRow() {
		return isRoot() ? 1 : 2;
	}

	private void browse(File dir) {
		current = dir;
		folders.clear();
		// Null when the folder can't be read, which leaves the list empty and shows noFolders.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && (showHidden || !f.getName().startsWith("."))) {
					folders.add(f.getName());
				}
			}
		}
		String[] sorted = folders.toArray(new String[folders.size()]);
		// Ignoring case puts "A", "b" and "C" in that order instead of sorting capitals first.
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		folders = new ArrayList<String>(Arrays.asList(sorted));
		pathView.setText(current.getAbsolutePath());
		noFolders.setVisibility(folders.size() == 0 ? View.VISIBLE : View.GONE);
		// getCount depends on both the folder count and isRoot, so the list is refreshed after
		// current and folders have both changed.
		adapter.notifyDataSetChanged();
	}

	private void newFolderDialog() {
		View v = getLayoutInflater().inflate(R.layout.edittext, null);
		final EditText name = (EditText) v.findViewById(R.id.editText1);
		new AlertDialog.Builder(this).setView(v).setTitle("New folder")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String folderName = name.getText().toString().trim();
						// A blank or whitespace-only name does nothing.
						if (folderName.length() > 0) {
							File dir = new File(current, folderName);
							dir.mkdirs();
							// Enters the folder whether it was just made or already there; if it
							// still isn't a folder, the current one is reloaded instead.
							browse(dir.isDirectory() ? dir : current);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private class FolderAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FolderAdapter(Activity a) {
			inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return folders.size() + firstFolderRow();
		}

		@Override
		public Object getItem(int position) {
			// The position itself stands as the item; clicks resolve names through folders.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Recycled rows are reused, and every branch below sets both icon and text so no old
			// content remains.
			if (row == null) {
				row = inflater.inflate(R.layout.folderselector_listview, parent, false);
			}
			ImageView icon = (ImageView) row.findViewById(R.id.imageView1);
			TextView text = (TextView) row.findViewById(R.id.textView1);
			if (position == 0) {
				icon.setImageResource(R.drawable.ic_menu_add);
				text.setText("New folder");
			} else if (position == 1 && !isRoot()) {
				icon.setImageResource(R.drawable.arrow);
				text.setText("..");
			} else {
				icon.setImageResource(R.drawable.icon_folder);
				text.setText(folders.get(position - firstFolderRow()));
			}
			return row;
		}
	}
}
