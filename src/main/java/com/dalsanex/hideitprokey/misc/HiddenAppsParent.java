/*
 * Splits the phone's launcher activities into visible and hidden apps and shows them on a two-page
 * ViewPager, with a list on the first page and a grid on the second. An app is hidden by setting
 * its package's enabled state to disabled and unhidden by enabling it again. A hidden app can be
 * launched, unhidden or uninstalled. Both adapters hold the same list objects that loadApps clears
 * and refills in place. onResume first re-disables any app that was enabled for a launch, then
 * reloads both lists.
 */
package com.dalsanex.hideitprokey.misc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Two pages: the launchable apps of the phone, and the apps hidden from the launcher. Hiding disables
 * the app's package and unhiding enables it again, which needs root on a phone; a refused call shows
 * the no-root message.
 */
public class HiddenAppsParent extends LogoutActivity {

	/**
	 * These are indexes into R.array.hiddenAppsOpts as the options dialog reports them, so that
	 * array's item order must match: launch, unhide, delete.
	 */
	private static final int OPT_LAUNCH = 0;
	private static final int OPT_UNHIDE = 1;
	private static final int OPT_DELETE = 2;
	private PackageManager pm;
	/**
	 * The adapters keep references to these two lists, so they must be cleared and refilled in
	 * place, never reassigned, or the pages would show stale data.
	 */
	private List<ResolveInfo> myApps = new ArrayList<ResolveInfo>();
	private List<ResolveInfo> hiddenApps = new ArrayList<ResolveInfo>();
	private AppsAdapter myAdapter, hiddenAdapter;
	/** A hidden app enabled to be launched; it is hidden again when the user comes back. */
	private String launchedPackage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.apps_hidden_apps_parent);
		setTitle("Hidden Apps");
		pm = getPackageManager();

		// Each page is inflated once; the PagerAdapter adds and removes these same View objects
		// rather than inflating new ones.
		final View myPage = getLayoutInflater().inflate(
				R.layout.apps_hidden_my_apps_page, null);
		final View hiddenPage = getLayoutInflater().inflate(
				R.layout.apps_hidden_locked_apps_page, null);

		ListView lv = (ListView) myPage.findViewById(R.id.listView1);
		myAdapter = new AppsAdapter(myApps,
				R.layout.apps_hidden_apps_parent_listview);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes myApps directly, so it is valid only while the list still
				// matches what the adapter last showed.
				confirmHide(myApps.get(position));
			}
		});

		GridView gv = (GridView) hiddenPage.findViewById(R.id.gridView1);
		hiddenAdapter = new AppsAdapter(hiddenApps,
				R.layout.apps_hidden_apps_parent_gridview);
		gv.setAdapter(hiddenAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showHiddenAppOptions(hiddenApps.get(position));
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.viewPager1);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The count is fixed at two: position 0 is myPage and any other position is
				// hiddenPage.
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return position == 0 ? "My Apps" : "Hidden Apps";
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = position == 0 ? myPage : hiddenPage;
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from a launched hidden app disables it again before the reload, so it lands
		// back on the hidden page. launchedPackage is cleared even when the re-hide fails, so
		// there is only one attempt.
		if (launchedPackage != null) {
			if (setHidden(launchedPackage, true)) {
				showToast(R.string.hidingLaunchedApp);
			}
			launchedPackage = null;
		}
		loadApps();
	}

	private void loadApps() {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// GET_DISABLED_COMPONENTS makes the query also return activities of disabled packages;
		// without it the hidden apps would not be found at all.
		List<ResolveInfo> all = pm.queryIntentActivities(main,
				PackageManager.GET_DISABLED_COMPONENTS);
		myApps.clear();
		hiddenApps.clear();
		for (ResolveInfo ri : all) {
			String pkg = ri.activityInfo.packageName;
			// This app's own package is left off both pages.
			if (pkg.equals(getPackageName())) {
				continue;
			}
			if (isHidden(pkg)) {
				hiddenApps.add(ri);
			} else {
				myApps.add(ri);
			}
		}
		Collections.sort(myApps, new ResolveInfo.DisplayNameComparator(pm));
		Collections.sort(hiddenApps, new ResolveInfo.DisplayNameComparator(pm));
		myAdapter.notifyDataSetChanged();
		hiddenAdapter.notifyDataSetChanged();
	}

	private boolean isHidden(String pkg) {
		// Only the two disabled states count as hidden; default and enabled packages both go to
		// myApps.
		int state = pm.getApplicationEnabledSetting(pkg);
		return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
	}

	/**
	 * Disables (hide) or enables (unhide) a package. Returns false and shows the no-root message
	 * when the system refuses.
	 */
	private boolean setHidden(String pkg, boolean hide) {
		try {
			// Hiding writes DISABLED and unhiding writes ENABLED, not DEFAULT. Flags 0 omits
			// DONT_KILL_APP, so the package's process may be stopped when its state changes.
			pm.setApplicationEnabledSetting(pkg,
					hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							: PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
			return true;
		} catch (SecurityException e) {
			showError(R.string.errorNoRootPerms);
			ViewStub stub = (ViewStub) findViewById(R.id.no_root_stub);
			if (stub != null) {
				stub.inflate();
			}
			return false;
		}
	}

	private void confirmHide(final ResolveInfo app) {
		new AlertDialog.Builder(this).setTitle(app.loadLabel(pm))
				.setMessage(R.string.hideConfirm)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The list is reloaded only after a successful hide, which moves
								// the app to the hidden page.
								if (setHidden(app.activityInfo.packageName, true)) {
									showToast(R.string.hidingApp);
									loadApps();
								}
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	private void showHiddenAppOptions(final ResolveInfo app) {
		final String pkg = app.activityInfo.packageName;
		new AlertDialog.Builder(this).setTitle(app.loadLabel(pm))
				.setItems(R.array.hiddenAppsOpts,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case OPT_LAUNCH:
									// The package must be enabled before its launcher activity can
									// start. launchedPackage marks it so that onResume hides it
									// again when the user returns.
									if (setHidden(pkg, false)) {
										showToast(R.string.launching);
										launchedPackage = pkg;
										Intent i = new Intent(Intent.ACTION_MAIN);
										i.addCategory(Intent.CATEGORY_LAUNCHER);
										i.setClassName(pkg, app.activityInfo.name);
										startActivity(i);
									}
									break;
								case OPT_UNHIDE:
									if (setHidden(pkg, false)) {
										loadApps();
									}
									break;
								case OPT_DELETE:
									showToast(R.string.deletingApp);
									// ACTION_DELETE with a "package:" URI hands the uninstall to
									// the system. The lists refresh through onResume once this
									// screen resumes.
									startActivity(new Intent(Intent.ACTION_DELETE, Uri
											.parse("package:" + pkg)));
									break;
								}
							}
						}).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apps, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refreshHidden:
			loadApps();
			break;
		case R.id.restartLauncher:
			restartLaunchers();
			break;
		}
		// Both handled items still fall through to the superclass, and its return value is passed
		// on.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the home apps' background processes, so that they reload their icons without the hidden
	 * apps.
	 */
	private void restartLaunchers() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		// This queries every home-screen app. killBackgroundProcesses needs the
		// KILL_BACKGROUND_PROCESSES permission and only ends processes that are not in the
		// foreground.
		for (ResolveInfo ri : pm.queryIntentActivities(home, 0)) {
			am.killBackgroundProcesses(ri.activityInfo.packageName);
		}
		showToast(R.string.launchersRestarted);
	}

	/**
	 * One adapter class serves both pages: rowLayout chooses list or grid rows. Row ids are simply
	 * positions.
	 */
	private class AppsAdapter extends BaseAdapter {
		private List<ResolveInfo> apps;
		private int rowLayout;

		AppsAdapter(List<ResolveInfo> apps, int rowLayout) {
			this.apps = apps;
			this.rowLayout = rowLayout;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				// A recycled row is reused when one is given. The icon and label are loaded from
				// the PackageManager again on every bind.
				row = getLayoutInflater().inflate(rowLayout, parent, false);
			}
			ResolveInfo ri = apps.get(position);
			((ImageView) row.findViewById(R.id.ImageView01)).setImageDrawable(ri
					.loadIcon(pm));
			((TextView) row.findViewById(R.id.TextView01)).setText(ri
					.loadLabel(pm));
			TextView pkg = (TextView) row.findViewById(R.id.TextView02);
			// The package name view is optional, so it is filled only when the row layout contains
			// it.
			if (pkg != null) {
				pkg.setText(ri.activityInfo.packageName);
			}
			return row;
		}
	}
}
