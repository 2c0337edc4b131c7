/*
 * Shows a fixed list of titles and, when a row is tapped, opens the link at the same position
 * through a chooser of apps that can view it.
 */
package com.dalsanex.otherapps;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the maker's plugins for this app; a tap opens the plugin's market page.
 */
public class OtherApps extends ListActivity {

	/**
	 * TITLES and LINKS are parallel arrays. The tapped row's position indexes LINKS directly, so
	 * row 2 opens the third link. Both arrays must keep the same length and order.
	 */
	private static final String[] TITLES = { "SMS and Call Blocker",
			"App Locker", "VBrowser - private browser", "Web-UI",
			"No icon plugin" };
	private static final String[] LINKS = {
			"market://details?id=com.dalsanex.sms",
			"market://details?id=com.dalsanex.protect",
			"http://plugins.example/plugins.html#vbrowser",
			"market://details?id=com.dalsanex.hideitprokey.webui",
			"market://details?id=com.dalsanex.hideitpro.hideicon" };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle("Other Apps");
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, TITLES));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS[position]));
		startActivity(Intent.createChooser(i, "Lets Go"));
	}
}
