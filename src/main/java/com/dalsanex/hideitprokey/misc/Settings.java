/*
 * Builds the vault's settings screen from an XML preference resource and routes each preference's
 * clicks and changes to dialogs, other activities or plugin packages. Every value is read and
 * written through one PrefManager held in a field. After each relevant change, the enabled state
 * of the pin, password, escape, lock-type and hide-icon preferences is recomputed from those
 * stored values. Hiding the launcher icon is a round trip: the checkbox starts a plugin activity,
 * onActivityResult toggles the splash-screen component and records the new state, and a broadcast
 * keeps the plugin's copy of the pin and escape pin in step. Plugins receive data only when their
 * signing certificate matches this app's.
 */
package com.dalsanex.hideitprokey.misc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalsanex.hideitprokey.MoveVault;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.VaultEditor;
import com.dalsanex.hideitprokey.login.Disguise;
import com.dalsanex.hideitprokey.login.LogoutPreferenceActivity;
import com.dalsanex.hideitprokey.login.SplashScreen;
import com.dalsanex.otherapps.OtherApps;
import com.dalsanex.util.DonutHelper;
import com.dalsanex.util.PrefManager;

import java.util.List;

/**
 * Preference activity registered as the click listener for most keys and as the change listener
 * for the lock type; each callback dispatches on the preference key string.
 */
public class Settings extends LogoutPreferenceActivity implements
        OnPreferenceChangeListener, OnPreferenceClickListener {

    /**
     * Handles to the four credential preferences; enablePin and enablePassword switch which pair,
     * pin or password, is enabled.
     */
    private Preference password, pin, escapePin, escapePassword;
    private Resources r;
    private ListPreference lockType;
    private CheckBoxPreference hideAppIcon;
    private PrefManager prefs;
    /**
     * True when the caller passed the showSlideshow extra; read only during onCreate to jump
     * straight into the slideshow subscreen.
     */
    private boolean showSlideshowSettings;
    /**
     * Id for the managed dialog built in onCreateDialog when the hide-icon plugin is missing or
     * signed with a different key.
     */
    private static final int HIDE_ICON_PLUGIN_NOT_INSTALLED = 11;
    /**
     * Request code matched in onActivityResult for the hide-icon plugin's reply.
     */
    private static final int HIDE_ICON_ACTIVITY = 12;
    /**
     * Base for the plugin's package and action names: appending ".hideicon" gives the package and
     * broadcast action, ".hideiconactivity" the activity action.
     */
    private static final String HIDE_ICON_PREFIX = "com.dalsanex.hideitpro";

    @Override
    public void onCreate(Bundle icicle) {

        prefs = new PrefManager(this);
        super.onCreate(icicle);

        setTitle("Settings");
        r = getResources();
        // Preferences must be inflated before any findPreference call below; otherwise those
        // lookups return null and the listener calls fail.
        addPreferencesFromResource(R.xml.settings);

        showSlideshowSettings = getIntent().getBooleanExtra("showSlideshow",
                false);
        // Opens the slideshow subscreen directly by simulating a click on the general settings
        // screen, using the slideshow entry's order as its list position.
        if (showSlideshowSettings) {
            int pos = findPreference("slideshowSettings").getOrder();
            ((PreferenceScreen) findPreference("generalSettings"))
                    .onItemClick(null, null, pos, 0);
        }

        password = findPreference("password");
        pin = findPreference("pin");
        escapePin = findPreference("escapePin");
        escapePassword = findPreference("escapePassword");

        password.setOnPreferenceClickListener(this);
        pin.setOnPreferenceClickListener(this);
        escapePin.setOnPreferenceClickListener(this);
        escapePassword.setOnPreferenceClickListener(this);

        hideAppIcon = (CheckBoxPreference) findPreference("hideAppIcon");
        lockType = (ListPreference) findPreference("lockType");
        lockType.setOnPreferenceChangeListener(this);

        // Enables the credential pair matching the stored lock type; any value other than "pin" is
        // treated as password mode.
        if (prefs.getLockType().equals("pin")) {
            enablePin();
        } else {
            enablePassword();
        }

        // Order matters here. The lock-type step may force pin mode when the icon is hidden, and
        // the hide-icon step runs last, so its enable or disable overrides what enablePin set on
        // the checkbox.
        setAccesibilityForLockType();
        setAccessibilityForHideAppIcon();

        Preference contactUs = findPreference("contactUs");
        contactUs.setOnPreferenceClickListener(this);

        Preference giveFeedback = findPreference("giveFeedback");
        giveFeedback.setOnPreferenceClickListener(this);

        Preference otherApps = findPreference("otherApps");
        otherApps.setOnPreferenceClickListener(this);

        Preference clearDefaults = findPreference("clearVideoDefaults");
        clearDefaults.setOnPreferenceClickListener(this);

        Preference vaultLocChooser = findPreference("vaultLocChooser");
        vaultLocChooser.setOnPreferenceClickListener(this);

        Preference vaultEditor = findPreference("vaultEditor");
        vaultEditor.setOnPreferenceClickListener(this);

        Preference vaultLoc = findPreference("vaultLoc");
        // The vault path summary is set only here, so it shows the value at the time the screen
        // was created.
        vaultLoc.setSummary(prefs.getVaultLoc());

        findPreference("shareApp").setOnPreferenceClickListener(this);

        findPreference("webUI").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent i = new Intent(
                                    "android.intent.action.LAUNCH_WEBUI");
                            i.setPackage("com.dalsanex.hideitprokey.webui");
                            // Sends the credential of the active lock type, so the plugin receives
                            // the same secret the lock screen checks, along with the vault path.
                            if (prefs.getLockType().equals("pin")) {
                                i.putExtra("password", prefs.getPin());
                            } else {
                                i.putExtra("password", prefs.getPassword());
                            }
                            i.putExtra("vaultPath", prefs.getVaultLoc());
                            // Starts the plugin only when its signature matches. Otherwise, and on
                            // any exception such as no activity answering the action, the install
                            // prompt is shown instead.
                            if (signedLikeThisApp("com.dalsanex.hideitprokey.webui")) {
                                startActivity(i);
                            } else {
                                showWebUIPluginNotInstalled(Settings.this).show();
                            }
                        } catch (Exception e) {
                            showWebUIPluginNotInstalled(Settings.this).show();
                        }
                        return true;
                    }

                });

        hideAppIcon
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0,
                                                      Object arg1) {

                        // A change listener runs before the new value is stored, so isChecked
                        // gives the old state. True means the user is unchecking the box and the
                        // icon is to be shown again.
                        boolean isChecked = ((CheckBoxPreference) arg0)
                                .isChecked();
                        if (isChecked) {
                            // Unhiding needs no plugin; returning true lets the checkbox take the
                            // unchecked state.
                            enableApp();
                            return true;
                        } else {
                            try {
                                // Hiding goes through the plugin's activity, which receives the
                                // current pin, escape pin and hidden flag.
                                Intent i = new Intent(
                                        HIDE_ICON_PREFIX + ".hideiconactivity");
                                i.setPackage(HIDE_ICON_PREFIX + ".hideicon");
                                setDataBundleForHideIcon(i);
                                if (signedLikeThisApp(HIDE_ICON_PREFIX + ".hideicon")) {
                                    startActivityForResult(i, HIDE_ICON_ACTIVITY);
                                } else {
                                    showDialog(HIDE_ICON_PLUGIN_NOT_INSTALLED);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showDialog(HIDE_ICON_PLUGIN_NOT_INSTALLED);
                            }
                            // Returning false keeps the box unchecked; onActivityResult checks it
                            // only after the plugin confirms.
                            return false;
                        }
                    }
                });

        ListPreference themeType = (ListPreference) findPreference("themeType");
        themeType
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0,
                                                      Object arg1) {
                        String theme = (String) arg1;
                        // List values are strings holding integers; parseInt throws if the
                        // resource holds a non-numeric entry.
                        int t = Integer.parseInt(theme);
                        // Only a real change is stored. It then restarts the app at Disguise in a
                        // new task that clears this one, so no activity drawn with the old theme
                        // stays on the back stack.
                        if (prefs.getTheme() != t) {
                            prefs.setTheme(t);
                            Intent i = new Intent(getApplicationContext(),
                                    Disguise.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                        return true;
                    }
                });

    }

    private ComponentName getComponent() {
        // Names the splash screen by class name under this package; this component is disabled or
        // enabled to hide or show the launcher entry.
        return new ComponentName(this, getPackageName() + ".login.SplashScreen");
    }

    // Restarts every installed home screen so the icon change shows up
    @SuppressWarnings("deprecation")
    private void restartLauncher() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> pkgAppsList = getPackageManager()
                .queryIntentActivities(mainIntent, 0);
        // The try wraps the whole loop, so the first exception stops the restarts of any launchers
        // after it.
        try {
            for (int i = 0; i < pkgAppsList.size(); i++) {
                String launcherPkg = pkgAppsList.get(i).activityInfo.packageName;
                activityManager.restartPackage(launcherPkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pin mode enables the pin pair and the hide-icon checkbox, since hiding requires the pin
     * lock. enablePassword leaves the checkbox alone; setAccessibilityForHideAppIcon disables it
     * afterwards.
     */
    private void enablePin() {
        pin.setEnabled(true);
        password.setEnabled(false);
        escapePin.setEnabled(true);
        escapePassword.setEnabled(false);
        hideAppIcon.setEnabled(true);
    }

    private void enablePassword() {
        pin.setEnabled(false);
        password.setEnabled(true);
        escapePin.setEnabled(false);
        escapePassword.setEnabled(true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the lock-type list uses this listener. The new value is saved before the helpers
        // run because setAccessibilityForHideAppIcon reads the lock type back from prefs.
        // Returning true lets the list store the value.
        String key = preference.getKey();
        boolean toReturn = true;

        if (key.equals("lockType")) {
            prefs.setLockType(newValue.toString());
            if (newValue.toString().equals("pin")) {
                enablePin();
            } else {
                enablePassword();
            }
            setAccesibilityForLockType();
            setAccessibilityForHideAppIcon();
        }
        return toReturn;
    }

    private void escapePinEntryPopup() {
        // Numeric one-line prompt prefilled with the current escape pin; Change passes the text to
        // checkAndSaveEscapePin and Cancel just closes.
        View v = getLayoutInflater().inflate(R.layout.edittext, null);
        final EditText text = (EditText) v.findViewById(R.id.editText1);

        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setLines(1);
        text.setText(prefs.getEscapePin());

        new AlertDialog.Builder(this)
                .setMessage(
                        "Escape pin is to be used when caught. This will make your vault seem empty.\n\n Please enter numbers (0-9) only.")
                .setView(v)
                .setPositiveButton("Change",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                checkAndSaveEscapePin(text.getText().toString());
                                dialog.dismiss();
                            }

                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setTitle("Change Escape Pin").create().show();
    }

    private void checkAndSaveEscapePin(String text) {
        try {
            // parseInt serves only as a digit check and its result is discarded. Empty text, or a
            // number past the int range such as 3000000000, throws and reaches the numbers-only
            // message.
            Integer.parseInt(text);
            // Rejected when the real pin begins with the escape pin. For example, with pin 1234
            // the escape pin 12 is refused and 5678 is saved.
            if (!prefs.getPin().startsWith(text)) {
                prefs.setEscapePin(text);
                // While the icon is hidden, the plugin is sent the updated pins so its stored copy
                // matches.
                if (prefs.hideAppIcon()) {
                    sendBroadcastForHiddenIcon();
                }
                showDialog("Your escape pin has been changed successfully to \n\n"
                        + text);
            } else {
                showDialog("Your new escape pin starts with your actual pin. Please change it such that there is no conflict.\n\n"
                        + "Actual Pin : "
                        + prefs.getPin()
                        + "\n"
                        + "Escape Pin : " + prefs.getEscapePin());
            }
        } catch (Exception e) {
            showDialog("Pin code can only be numbers.\n\n" + "Actual Pin : "
                    + prefs.getPin() + "\n" + "Escape Pin : "
                    + prefs.getEscapePin());
        }
    }

    private void passwordEntryPopup() {
        // Text prompt prefilled with the current password; Change hands the entry to
        // checkAndSavePassword.
        View v = getLayoutInflater().inflate(R.layout.edittext, null);
        final EditText text = (EditText) v.findViewById(R.id.editText1);

        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setLines(1);
        text.setText(prefs.getPassword());

        new AlertDialog.Builder(this)
                .setMessage("Enter new password")
                .setView(v)
                .setPositiveButton("Change",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                checkAndSavePassword(text.getText().toString());
                                dialog.dismiss();
                            }

                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setTitle("Change Password").create().show();
    }

    private void checkAndSavePassword(String text) {
        try {
            // The entry is trimmed before both the check and the save. A new password is refused
            // when it starts with the escape password: escape "abc" refuses "abcdef" but accepts
            // "xabc".
            String s = text.trim();
            if (!s.startsWith(prefs.getEscapePassword())) {
                prefs.setPassword(s);
                showDialog("Your password has been changed successfully to \n\n"
                        + s);
            } else {
                showDialog("Your new password starts with your \"escape password\". Please change it such that there is no conflict.\n"
                        + "Actual Password : "
                        + prefs.getPassword()
                        + "\nEscapePassword : " + prefs.getEscapePassword());
            }

        } catch (Exception e) {
            showDialog("Error occured\n" + "Actual Password : "
                    + prefs.getPassword() + "\n" + "EscapePassword : "
                    + prefs.getEscapePassword());
        }
    }

    private void escapePasswordEntryPopup() {
        // Text prompt prefilled with the current escape password; Change hands the entry to
        // checkAndSaveEscapePassword.
        View v = getLayoutInflater().inflate(R.layout.edittext, null);

        final EditText text = (EditText) v.findViewById(R.id.editText1);

        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.setLines(1);
        text.setText(prefs.getEscapePassword());

        new AlertDialog.Builder(this)
                .setMessage("Enter new escape password")
                .setView(v)
                .setPositiveButton("Change",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                checkAndSaveEscapePassword(text.getText()
                                        .toString());
                                dialog.dismiss();
                            }

                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setTitle("Change Escape Password").create().show();
    }

    private void checkAndSaveEscapePassword(String text) {
        try {
            String s = text.trim();
            // This is the reverse of the password check: the escape password is refused when the
            // current password starts with it. For example, password "secret9" refuses escape
            // "sec".
            if (!prefs.getPassword().startsWith(s)) {
                prefs.setEscapePassword(s);
                showDialog("Your escape password has been changed successfully to \n\n"
                        + s);
            } else {
                showDialog("Your current password starts with your \"escape password\". Please change it such that there is no conflict.\n\n"
                        + "Actual Password : "
                        + prefs.getPassword()
                        + "\n"
                        + "EscapePassword : " + prefs.getEscapePassword());
            }

        } catch (Exception e) {
            showDialog("Error occured\n" + "Actual Password : "
                    + prefs.getPassword() + "\n" + "EscapePassword : "
                    + prefs.getEscapePassword());
        }
    }

    private void pinEntryPopup() {
        // Numeric prompt prefilled with the current pin; Change hands the entry to
        // checkAndSavePin.
        View v = getLayoutInflater().inflate(R.layout.edittext, null);
        final EditText text = (EditText) v.findViewById(R.id.editText1);

        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setLines(1);
        text.setText(prefs.getPin());

        new AlertDialog.Builder(this)
                .setMessage("Please enter numbers (0-9) only.")
                .setView(v)
                .setPositiveButton("Change",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                checkAndSavePin(text.getText().toString());
                                dialog.dismiss();
                            }

                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setTitle("Change Pin").create().show();
    }

    private void checkAndSavePin(String text) {
        try {
            Integer.parseInt(text);
            // Same digit check as the escape pin, with the prefix test reversed: escape pin 90
            // refuses new pin 9012.
            if (!text.startsWith(prefs.getEscapePin())) {
                prefs.setPin(text);
                // The hide-icon summary quotes the pin, so it is refreshed after the save.
                setAccessibilityForHideAppIcon();
                if (prefs.hideAppIcon()) {
                    sendBroadcastForHiddenIcon();
                }
                showDialog("Your pin has been changed successfully to \n\n"
                        + text);
            } else {
                showDialog("Your new pin starts with your \"escape pin\". Please change it such that there is no conflict.\n\n"
                        + "Actual Pin : "
                        + prefs.getPin()
                        + "\n"
                        + "Escape Pin : " + prefs.getEscapePin());
            }
        } catch (Exception e) {
            showDialog("Pin code can only be numbers.\n\n" + "Actual Pin : "
                    + prefs.getPin() + "\n" + "Escape Pin : "
                    + prefs.getEscapePin());
        }
    }

    /**
     * Separate from the framework's Activity.showDialog(int). This overload builds and shows a
     * fresh one-button message dialog on each call, while calls with the int constant go to the
     * managed dialog from onCreateDialog.
     */
    private void showDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    private void showVaultLocChooser() {
        // Opens the same screen as startAct(MoveVault.class).
        startActivity(new Intent(this, MoveVault.class));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // This value is never changed, so every click returns false.
        boolean toReturn = false;

        if (key.equals("pin")) {
            pinEntryPopup();
        } else if (key.equals("escapePin")) {
            escapePinEntryPopup();
        } else if (key.equals("password")) {
            passwordEntryPopup();
        } else if (key.equals("escapePassword")) {
            escapePasswordEntryPopup();
        } else if (key.equals("vaultLocChooser")) {
            showVaultLocChooser();
        } else if (key.equals("vaultEditor")) {
            startAct(VaultEditor.class);
        } else if (key.equals("vaultLocChooser")) {
            startAct(MoveVault.class);
        } else if (key.equals("longPress")) {

        } else if (key.equals("otherApps")) {

            startAct(OtherApps.class);

        } else if (key.equals("contactUs")) {
            launchEmailIntent();
        } else if (key.equals("giveFeedback")) {
            launchMarketIntent();
        } else if (key.equals("clearVideoDefaults")) {
            // The toast appears only when prefs reports that the defaults were cleared.
            if (prefs.setDefaultSystemVideoPlayer(null, null)) {
                showToast("Video Player defaults cleared");
            }
        } else if (key.equals("shareApp")) {

            // Plain-text share through a chooser, carrying a subject line and a link to the app's
            // store listing.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Audio Manager(aka Hide it Pro)");
            i.putExtra(
                    Intent.EXTRA_TEXT,
                    "Check out Audio Manager(aka Hide it Pro). It lets you hide your private photos, videos ,messages etc. on your phone. \n\n https://play.google.com/store/apps/details?id=com.dalsanex.hideitpro");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(i, "Share App"));
        }
        return toReturn;
    }

    /**
     * Starts the given activity class inside this task with no extras.
     */
    private void startAct(Class cls) {
        startActivity(new Intent(this, cls));
    }

    @Override
    public Dialog onCreateDialog(int id) {

        // The framework calls this once per id requested through showDialog(int) and reuses the
        // result; any id other than the plugin prompt yields null.
        Dialog dialog = null;

        switch (id) {
            case HIDE_ICON_PLUGIN_NOT_INSTALLED: {
                dialog = hideIconPluginNotInstalledPopup();
                break;
            }
        }
        return dialog;
    }

    private Dialog hideIconPluginNotInstalledPopup() {
        // The positive button opens the plugin's store listing through a chooser. The negative
        // handler is empty because the button already closes the dialog.
        return new AlertDialog.Builder(this)
                .setMessage(
                        "Install the \n\n"
                                + "Hide it pro - No icon plugin"
                                + "\n\nfrom google play store")
                .setPositiveButton("Get Plugin[Free]",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id="
                                                + HIDE_ICON_PREFIX
                                                + ".hideicon"));
                                startActivity(Intent.createChooser(i, "Lets Go"));
                                arg0.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent in) {

        // Does nothing on cancel or when the plugin's answer equals the stored hidden flag.
        if (requestCode == HIDE_ICON_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                boolean shouldHide = in.getBooleanExtra("hideAppIcon", false);
                if (shouldHide != prefs.hideAppIcon()) {
                    PackageManager p = getPackageManager();
                    // Hiding disables the splash component, which removes the launcher entry;
                    // DONT_KILL_APP keeps this process running through the change.
                    int state = shouldHide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

                    p.setComponentEnabledSetting(getComponent(), state,
                            PackageManager.DONT_KILL_APP);

                    restartLauncher();
                    // When the icon returns, the app restarts at the splash screen in a fresh
                    // cleared task; a failure to start is ignored.
                    if (!shouldHide) {
                        try {
                            Intent i = new Intent(getApplicationContext(),
                                    SplashScreen.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {

                        }
                    }
                    // The checkbox and stored flag change only after the component does. The
                    // lock-type step then locks pin mode if hidden, and the broadcast gives the
                    // plugin the new state.
                    hideAppIcon.setChecked(shouldHide);
                    prefs.setHideAppIcon(shouldHide);
                    setAccesibilityForLockType();
                    sendBroadcastForHiddenIcon();
                }
            }
        }
    }

    private void enableApp() {
        // Unhides without asking the plugin and without comparing to the stored flag. The flag is
        // cleared before the broadcast so the plugin receives hideAppIcon false.
        PackageManager p = getPackageManager();
        int state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        p.setComponentEnabledSetting(getComponent(), state,
                PackageManager.DONT_KILL_APP);

        restartLauncher();

        prefs.setHideAppIcon(false);
        setAccesibilityForLockType();
        sendBroadcastForHiddenIcon();

        try {
            Intent i = new Intent(getApplicationContext(), SplashScreen.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {

        }
    }



    private Intent setDataBundleForHideIcon(Intent i){
        // Values are read at call time, and the same intent is returned so callers can chain or
        // reassign it.
        i.putExtra("pin", prefs.getPin());
        i.putExtra("escapePin", prefs.getEscapePin());
        i.putExtra("hideAppIcon", prefs.hideAppIcon());
        return i;
    }
    private void sendBroadcastForHiddenIcon() {
        // Action and package are both the plugin package; nothing is sent when the signature check
        // fails.
        Intent i = new Intent(HIDE_ICON_PREFIX + ".hideicon");
        i.setPackage(HIDE_ICON_PREFIX + ".hideicon");
        i = setDataBundleForHideIcon(i);
        if (signedLikeThisApp(HIDE_ICON_PREFIX + ".hideicon")) {
            sendBroadcast(i);
        }
    }

    // The pin or password goes only to a plugin signed with this app's key
    private boolean signedLikeThisApp(String pkg) {
        // checkSignatures also returns a non-match code when the package isn't installed, so false
        // covers a missing plugin too.
        return getPackageManager().checkSignatures(getPackageName(), pkg) == PackageManager.SIGNATURE_MATCH;
    }

    private void setAccesibilityForLockType() {
        // Acts only while the icon is hidden: it forces pin mode and disables the lock-type list,
        // since the hidden-icon launch needs a pin.
        if (prefs.hideAppIcon()) {
            enablePin();
            lockType.setEnabled(false);
            lockType.setSummary("Cannot change when Application Icon is hidden");
        }
    }

    private void setAccessibilityForHideAppIcon() {
        // In pin mode the summary tells the user to dial ## followed by the pin, so pin 4821
        // yields "Dial ##4821 …". Any other lock type disables the checkbox.
        if (prefs.getLockType().equals("pin")) {
            hideAppIcon.setEnabled(true);
            StringBuilder string = new StringBuilder();
            string.append("Dial ##").append(prefs.getPin())
                    .append(" to launch Hide it Pro app");
            hideAppIcon.setSummary(string.toString());
        } else {
            hideAppIcon.setSummary("Requires Pin lock screen to be functional");
            hideAppIcon.setEnabled(false);
        }
        // On versions above API 4, when the helper reports no telephony, this overrides both
        // branches above and disables the checkbox.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT && !DonutHelper.hasTelephony(this)) {
            hideAppIcon.setEnabled(false);
            hideAppIcon.setSummary("Feature functional only on phones.");
        }
    }

    public void launchEmailIntent() {
        // Plain-text message through a chooser, with the app's name as the subject.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        String[] email = { "support@vaultapp.example" };
        i.putExtra(Intent.EXTRA_EMAIL, email);
        i.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.app_name));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, "Send us a message"));
    }

    private void launchMarketIntent() {
        // Opens this app's own store listing through a chooser.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + getPackageName())), "Lets Go"));
    }

    /**
     * Static so other activities can reuse it. It returns an unshown dialog, so callers must call
     * show(); its positive button opens the web UI plugin's listing without a chooser.
     */
    public static Dialog showWebUIPluginNotInstalled(final Activity act) {

        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setIcon(R.drawable.plugin_webui);
        b.setMessage("Web-UI plugin lets you browse your vault photos and videos on your computer. "
                + "You can view and download photos and videos , take and restore backups of your vault and much more.");
        b.setTitle("Web-UI");
        b.setPositiveButton("Get Plugin [FREE]", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + "com.dalsanex.hideitprokey.webui"));
                act.startActivity(i);
                dialog.dismiss();
            }
        });
        b.setNegativeButton("Later", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return b.create();
    }

}
