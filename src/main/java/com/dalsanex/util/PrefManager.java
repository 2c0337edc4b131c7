package com.dalsanex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.VaultCache;

import java.io.File;

/**
 * The app's settings, kept in the default SharedPreferences. Keys edited by settings.xml
 * (lockType, themeType, hideAppIcon, longPress, ...) are stored with the same names and types.
 */
public class PrefManager {

	private static final String DEFAULT_PASSWORD = "8888";

	/** Theme styles in the order of R.array.themeValues ("0".."9"). */
	private static final int[] THEMES = { R.style.MyTheme, R.style.MyThemeLight,
			R.style.MyThemeOffice, R.style.MyThemeLinen, R.style.MyThemeCarbon,
			R.style.MyThemeHexabump, R.style.MyThemeLightGrey, R.style.MyThemeLightSwirl,
			R.style.MyThemeLightNet, R.style.MyThemeLightGrid };

	private Context context;
	private SharedPreferences prefs;
	private boolean tempLowMemory = false;

	public PrefManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private String get(String key, String def) {
		return prefs.getString(key, def);
	}

	private boolean get(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	private void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	private void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	// Setup and vault location

	public boolean isSetupCompleted() {
		return get("setupComplete", false);
	}

	public void completeSetup(String vaultPath) {
		prefs.edit().putString("vaultPath", vaultPath).putBoolean("setupComplete", true).commit();
	}

	public String getVaultLoc() {
		return get("vaultPath", Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/ProgramData/Android/Language/.fr");
	}

	public void setVaultLoc(String vaultPath) {
		put("vaultPath", vaultPath);
	}

	public String getMyPictures() {
		return new File(getVaultLoc(), "Pictures").getAbsolutePath();
	}

	public String getMyVideos() {
		return new File(getVaultLoc(), "Videos").getAbsolutePath();
	}

	public String getMyAudio() {
		return new File(getVaultLoc(), "Audio").getAbsolutePath();
	}

	// Lock

	public String getLockType() {
		return get("lockType", "password");
	}

	public void setLockType(String type) {
		put("lockType", type);
	}

	public String getPassword() {
		return get("password", DEFAULT_PASSWORD);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getPin() {
		return get("pin", DEFAULT_PASSWORD);
	}

	public void setPin(String pin) {
		put("pin", pin);
	}

	/**
	 * The escape codes open an empty-looking vault. Their defaults are neither a prefix of the
	 * default pin/password nor start with it, so the checks in Settings and the login screens
	 * (startsWith) let both be changed.
	 */
	public String getEscapePin() {
		return get("escapePin", "0000");
	}

	public void setEscapePin(String pin) {
		put("escapePin", pin);
	}

	public String getEscapePassword() {
		return get("escapePassword", "0000");
	}

	public void setEscapePassword(String password) {
		put("escapePassword", password);
	}

	public String getRecoveryEmail() {
		return get("recoveryEmail", "");
	}

	public String getRecoveryHint() {
		return get("recoveryHint", "");
	}

	public static Intent getEmailIntent() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vaultapp.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, "Support");
		return i;
	}

	// Settings screen

	public int getTheme() {
		try {
			return Integer.parseInt(get("themeType", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Stored as a String, as the themeType ListPreference keeps it. */
	public void setTheme(int theme) {
		put("themeType", String.valueOf(theme));
	}

	public void changeThemes(Activity activity) {
		int theme = getTheme();
		activity.setTheme(THEMES[theme >= 0 && theme < THEMES.length ? theme : 0]);
	}

	public boolean hideAppIcon() {
		return get("hideAppIcon", false);
	}

	public void setHideAppIcon(boolean hide) {
		put("hideAppIcon", hide);
	}

	public String getLongPressTime() {
		return get("longPress", "1000");
	}

	public boolean lockOnScreenOff() {
		return get("lockOnScreenOff", true);
	}

	public boolean showDisguise() {
		return get("showDisguise", true);
	}

	public boolean functionalDisguise() {
		return get("functionalDisguise", true);
	}

	public boolean showLockOnHiding() {
		return get("showLockOnHiding", false);
	}

	public String slideshowOrder() {
		return get("slideshowOrder", "normal");
	}

	public String slideshowAnim() {
		return get("slideshowAnim", "fade");
	}

	public int slideshowDuration() {
		return Integer.parseInt(get("slideshowDuration", "3000"));
	}

	public boolean useCustomDPIFixInAlbums() {
		return get("customDPIFix", false);
	}

	/** True when low memory mode is saved, or while tempIsLowMemory(true) is in force. */
	public boolean isLowMemory() {
		return tempLowMemory || get("lowMemory", false);
	}

	public void isLowMemory(boolean lowMemory) {
		put("lowMemory", lowMemory);
	}

	public void tempIsLowMemory(boolean lowMemory) {
		tempLowMemory = lowMemory;
	}

	// Flags and orders kept only here

	public boolean showAds() {
		return get("showAds", true);
	}

	/** One-time popups (e.g. "showRootPop"), shown until switched off. */
	public boolean switchers(String key) {
		return get(key, true);
	}

	public void switchers(String key, boolean value) {
		put(key, value);
	}

	public int getAudioSortOrder() {
		return prefs.getInt("audioSortOrder", 0);
	}

	public void setAudioSortOrder(int order) {
		put("audioSortOrder", order);
	}

	public int getVideoSortOrder() {
		return prefs.getInt("videoSortOrder", 0);
	}

	public void setVideoSortOrder(int order) {
		put("videoSortOrder", order);
	}

	public int getFolderSortOrder() {
		return prefs.getInt("folderSortOrder", 0);
	}

	public void setFolderSortOrder(int order) {
		put("folderSortOrder", order);
	}

	public int getPicturesSortOrder() {
		return prefs.getInt("picturesSortOrder", 0);
	}

	public void setPicturesSortOrder(int order) {
		put("picturesSortOrder", order);
	}

	public String getDefaultSystemVideoPlayerPackage() {
		return get("defaultVideoPlayerPackage", null);
	}

	public String getDefaultSystemVideoPlayerActivity() {
		return get("defaultVideoPlayerActivity", null);
	}

	/** (null, null) clears the saved player. */
	public boolean setDefaultSystemVideoPlayer(String packageName, String activityName) {
		return prefs.edit().putString("defaultVideoPlayerPackage", packageName)
				.putString("defaultVideoPlayerActivity", activityName).commit();
	}

	// Vault tiles: indices into VaultCache.images and R.array.vault_titles

	/** The tiles that VaultEditor left visible, saved as "0:2:5". None saved: all of them. */
	public Integer[] getVaultDisplayedOpts() {
		String s = get("vaultDisplayedOpts", null);
		if (s == null || s.length() == 0) {
			Integer[] all = new Integer[VaultCache.images.length];
			for (int i = 0; i < all.length; i++)
				all[i] = i;
			return all;
		}
		String[] parts = s.split(":");
		Integer[] opts = new Integer[parts.length];
		for (int i = 0; i < parts.length; i++)
			opts[i] = Integer.valueOf(parts[i].trim());
		return opts;
	}

	public void setVaultDisplayedOpts(String opts) {
		put("vaultDisplayedOpts", opts);
	}

	public String[] getVaultTitles(Resources r, Integer[] opts) {
		String[] all = r.getStringArray(R.array.vault_titles);
		String[] titles = new String[opts.length];
		for (int i = 0; i < opts.length; i++)
			titles[i] = all[opts[i]];
		return titles;
	}

	public Integer[] getVaultIcons(Integer[] opts) {
		Integer[] icons = new Integer[opts.length];
		for (int i = 0; i < opts.length; i++)
			icons[i] = VaultCache.images[opts[i]];
		return icons;
	}

	/**
	 * Has the media store rescan the storage. The scanner's started/finished broadcasts (scheme
	 * file), which Vault and InternalHider listen for, are sent around the scan request.
	 */
	public void scanMedia() {
		File root = Environment.getExternalStorageDirectory();
		sendScannerBroadcast(Intent.ACTION_MEDIA_SCANNER_STARTED, root);
		MediaScannerConnection.scanFile(context, new String[] { root.getAbsolutePath() }, null,
				null);
		sendScannerBroadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED, root);
	}

	private void sendScannerBroadcast(String action, File root) {
		try {
			context.sendBroadcast(new Intent(action, Uri.fromFile(root)));
		} catch (SecurityException e) {
			// Devices that keep these broadcasts to the system still run the scan.
		}
	}
}
