/*
 * getIntentItems turns each activity that the PackageManager resolves for an intent into a
 * CustomIntentList row. getIntent builds a row by hand from a drawable resource, and getAdapter
 * renders such rows in a dialog list. Rows only carry package and activity names; nothing here
 * launches them.
 */
package com.dalsanex.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The rows of a chooser dialog: activities that handle an intent, plus entries added by hand. */
public class CustomIntentChooser {

	public static class CustomIntentList {
		public Drawable icon;
		public String label;
		public String packageName;
		public String activityName;
	}

	private Activity act;

	public CustomIntentChooser(Activity act) {
		this.act = act;
	}

	public CustomIntentList getIntent(int iconRes, String label, String activityName,
			String packageName) {
		CustomIntentList item = new CustomIntentList();
		item.icon = act.getResources().getDrawable(iconRes);
		item.label = label;
		item.activityName = activityName;
		item.packageName = packageName;
		return item;
	}

	public List<CustomIntentList> getIntentItems(Intent intent) {
		PackageManager pm = act.getPackageManager();
		List<CustomIntentList> items = new ArrayList<CustomIntentList>();
		// Flags 0 means the results are not limited to activities with the default category.
		for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
			CustomIntentList item = new CustomIntentList();
			item.icon = ri.loadIcon(pm);
			item.label = ri.loadLabel(pm).toString();
			item.packageName = ri.activityInfo.packageName;
			item.activityName = ri.activityInfo.name;
			items.add(item);
		}
		return items;
	}

	/** Rows with the icon left of the label. */
	public ListAdapter getAdapter(ArrayList<CustomIntentList> items) {
		// 32 dp converted to pixels, for example 64 px at density 2.0. The gap between icon and
		// label is a quarter of that, 16 px.
		final int iconSize = (int) (32 * act.getResources().getDisplayMetrics().density);
		return new ArrayAdapter<CustomIntentList>(act, android.R.layout.select_dialog_item,
				items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				CustomIntentList item = getItem(position);
				tv.setText(item.label);
				// setCompoundDrawables draws nothing for a drawable without bounds, so each icon
				// is sized before it is attached. A null icon leaves the row as text only.
				if (item.icon != null)
					item.icon.setBounds(0, 0, iconSize, iconSize);
				tv.setCompoundDrawables(item.icon, null, null, null);
				tv.setCompoundDrawablePadding(iconSize / 4);
				return tv;
			}
		};
	}
}
