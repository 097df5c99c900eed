// Stand-in for AppUpdater's com.github.javiersantos.appupdater.AppUpdater (not served). Like the library with its
// default source (the app's store listing), start() compares the installed versionName with the latest version
// the store lists for this package and shows the update dialog only when the listed one is newer (and the user has
// not chosen "don't show again" for it). The store is the host's part: a test playing it lists a version with
// publishStoreVersion; with nothing listed the lookup finds nothing and, as in the library, nothing is shown.
package com.github.javiersantos.appupdater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.github.javiersantos.appupdater.enums.Display;

import java.util.HashMap;
import java.util.Map;

public class AppUpdater {
    private static final Map<String, String> storeVersions = new HashMap<>();
    private static final String PREFS = "com.github.javiersantos.appupdater";

    private final Context context;
    private String titleAvailable = "Update available";
    private String contentAvailable = "A new version is available";
    private String titleNotAvailable = "No update available";
    private String contentNotAvailable = "You have the latest version";
    private String buttonUpdate = "Update";
    private String buttonDismiss = "Dismiss";
    private String buttonDoNotShowAgain = "Don't show again";
    private DialogInterface.OnClickListener onUpdate;
    private DialogInterface.OnClickListener onDismiss;
    private int icon;
    private boolean cancelable = true;
    private Display display = Display.DIALOG;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** Host hook (the store's part; tests call it): the latest version the store lists for the package. */
    public static synchronized void publishStoreVersion(String packageName, String versionName) {
        storeVersions.put(packageName, versionName);
    }

    public AppUpdater setTitleOnUpdateAvailable(String title) {
        titleAvailable = title;
        return this;
    }

    public AppUpdater setContentOnUpdateAvailable(String content) {
        contentAvailable = content;
        return this;
    }

    /** Kept as the library does; the "up to date" dialog is only shown when asked for, which the app never does. */
    public AppUpdater setTitleOnUpdateNotAvailable(String title) {
        titleNotAvailable = title;
        return this;
    }

    public AppUpdater setContentOnUpdateNotAvailable(String content) {
        contentNotAvailable = content;
        return this;
    }

    public AppUpdater setButtonUpdate(String text) {
        buttonUpdate = text;
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        onUpdate = listener;
        return this;
    }

    public AppUpdater setButtonDismiss(String text) {
        buttonDismiss = text;
        return this;
    }

    public AppUpdater setButtonDismissClickListener(DialogInterface.OnClickListener listener) {
        onDismiss = listener;
        return this;
    }

    public AppUpdater setButtonDoNotShowAgain(String text) {
        buttonDoNotShowAgain = text;
        return this;
    }

    public AppUpdater setIcon(int drawableRes) {
        icon = drawableRes;
        return this;
    }

    public AppUpdater setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public AppUpdater setDisplay(Display display) {
        this.display = display;
        return this;
    }

    /** Looks the store version up and shows the dialog when it is newer than the installed one. */
    public void start() {
        // All of start() runs before it returns, so the dialog is already showing then; the
        // library fetches the store listing in the background and shows the dialog later.
        String latest;
        synchronized (AppUpdater.class) {
            latest = storeVersions.get(context.getPackageName());
        }
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (latest == null || installed == null || compare(latest, installed) <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The library's "don't show again" turns the dialog off for every later version too; here
        // the flag is stored per listed version, so a newer listing shows the dialog again.
        if (prefs.getBoolean("skip_" + latest, false) || display != Display.DIALOG) return;
        // With no listener set, the update button here only closes the dialog, while the library
        // then opens the app's store page.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(titleAvailable)
                .setMessage(contentAvailable)
                .setCancelable(cancelable)
                .setPositiveButton(buttonUpdate, onUpdate)
                .setNegativeButton(buttonDismiss, onDismiss)
                .setNeutralButton(buttonDoNotShowAgain, (d, which) -> prefs.edit().putBoolean("skip_" + latest, true).apply());
        if (icon != 0) dialog.setIcon(icon);
        dialog.show();
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); non-digits are ignored. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }
}
