// Stand-in for RateThisApp (com.kobakei:ratethisapp): the rate dialog. Its criteria only decide
// whether the library itself offers the dialog, which the app never asks, so they are not kept.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class RateThisApp {
    private RateThisApp() {
    }

    public static class Config {
        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
        }
    }

    public static void init(Config config) {
    }

    /** "Rate now" opens the app's store page; "Later" and "No, thanks" just close the dialog. */
    public static void showRateDialog(final Context context) {
        // No button stores anything here, unlike the library, which records an opt-out after "Rate
        // now" or "No, thanks".
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))))
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
