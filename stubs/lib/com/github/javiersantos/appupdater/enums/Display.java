// Stand-in for AppUpdater's com.github.javiersantos.appupdater.enums.Display (not served): how an available update
// is shown.
package com.github.javiersantos.appupdater.enums;

/**
 * The library's enum also has SNACKBAR and NOTIFICATION.
 */
public enum Display {
    DIALOG
}
