/*
 * Lets the user choose which vault icons stay visible, using a grid where each tap toggles an icon
 * between shown and dimmed. selectedPos holds the grid positions currently marked hidden, and it
 * is the only state that the click listener, the adapter and the save button share. onResume
 * rebuilds it from the saved preference, and the save button writes its complement back. The
 * adapter is created in setupView during onCreate, which must happen before onResume calls
 * notifyDataSetChanged on it.
 */
package com.dalsanex.hideitprokey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanex.hideitprokey.login.LogoutActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class VaultEditor extends LogoutActivity {
	private Resources r;
	private String[] titles;
	GridView gv;
	
	Integer[] displayed;
	
	/**
	 * Positions marked hidden; each tap adds or removes a position, so a position appears at most
	 * once.
	 */
	private ArrayList<Integer> selectedPos = new ArrayList<>();
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.vault);
		r = getResources();
		 setTitle("Vault Editor");
		titles = r.getStringArray(R.array.vault_titles);
		showCautionDialog();
		setupView();
	}
	
	private void setupView() {		
		Button x = (Button) findViewById(R.id.quick_help);
		x.setText("Save Vault Icons");
		x.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saves the indices of the icons left visible, joined with ':'
				String s = null;
				// Collects every image index, then removes the hidden ones. For example, with 5
				// images and selectedPos [3, 1], img becomes [0, 2, 4] and the saved string is
				// "0:2:4".
				ArrayList<Integer> img = new ArrayList<>();
				int size = VaultCache.images.length;
				for (int i=0; i< size; i++){
					img.add(i);
				}
				
				img.removeAll(selectedPos);
				
				Collections.sort(img);
				for(int i : img) {
				if(s == null)
					s = "" + i;
				else
					s = s.concat(":" + i);	
				}
				prefs.setVaultDisplayedOpts(s);
				showToast("Icons Saved. Press Back to exit this screen");
			}
		});

		gv = (GridView) findViewById(R.id.GridView01);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Removing through Integer.valueOf removes by value; a plain int would be taken as
				// a list index instead.
				if(selectedPos.indexOf(position)>-1) {
					selectedPos.remove(Integer.valueOf(position));
				}else
					selectedPos.add(position);
				
				adapter.notifyDataSetChanged();
			}
		});	
	
		adapter = new ImagesAdapter(this);	
		gv.setAdapter(adapter);			
		
	}
	
	private void showCautionDialog() {
		new AlertDialog.Builder(this).setTitle("Vault Editor")
				.setMessage("Show/Hide any icon from vault screen by tapping on it. Then click "
						+ "Save Vault Icons button to save them")
				.setPositiveButton("Okay, got it",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}
	
	private ImagesAdapter adapter;
	public class ImagesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImagesAdapter(Activity activity) {
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			// Positions index both titles and VaultCache.images, so the two arrays must keep the
			// same order and length.
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder;

			if (row == null) {
				row = mInflater.inflate(R.layout.vault_gridview, parent, false);

				holder = new ViewHolder();
				holder.tv = (TextView) row.findViewById(R.id.TextView01);
				holder.iv = (ImageView) row.findViewById(R.id.ImageView01);				
				
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			// The alpha is set on every bind, so a recycled row never keeps the dimmed look of an
			// icon it showed before.
			Drawable d = r.getDrawable(VaultCache.images[position]);
			if(selectedPos.contains(position))
				d.setAlpha(60);
			else
				d.setAlpha(255);

			holder.iv.setImageDrawable(d);	
			holder.tv.setText(titles[position]);


			return row;
		}
	}
	
	static class ViewHolder {
		TextView tv;
		Button down;
		ImageView iv;
		Button up;		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Turns the saved shown-list back into hidden positions. For example, saved [0, 2, 4] with
		// 5 images gives selectedPos [1, 3]. A null or empty preference clears the list, so every
		// icon shows.
		displayed = prefs.getVaultDisplayedOpts();
		ArrayList<Integer> img = new ArrayList<>();
		for (int i=0; i< VaultCache.images.length; i++){
			img.add(i);
		}
		if(displayed != null && displayed.length > 0)
			img.removeAll(Arrays.asList(displayed));
		else 
			img.clear();
		
		selectedPos.clear();
		selectedPos.addAll(img);
		
		adapter.notifyDataSetChanged();		
	}
}
