// Stand-in for kobakei's RateThisApp library (com.kobakei:ratethisapp), which no registry here
// serves: counts the app's launches and the days since its first launch, and once both reach the
// configured numbers asks the user, a single time, to rate the app in the store.
package com.kobakei.ratethisapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

public class RateThisApp {

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static Config sConfig = new Config(7, 10);

    private RateThisApp() {
    }

    /**
     * Sets the numbers of days and launches after which to ask, and the dialog's texts.
     */
    public static void init(Config config) {
        sConfig = config;
    }

    /**
     * Counts one launch; the first one records the day the counting starts.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /**
     * Shows the rating dialog when the days and launches have been reached and the user has not
     * answered it yet.
     *
     * @return whether the dialog was shown
     */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog(context)) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        if (prefs.getInt(KEY_LAUNCH_TIMES, 0) >= sConfig.mCriteriaLaunchTimes) {
            return true;
        }
        long installDate = prefs.getLong(KEY_INSTALL_DATE, 0);
        long threshold = TimeUnit.DAYS.toMillis(sConfig.mCriteriaInstallDays);
        return installDate != 0 && System.currentTimeMillis() - installDate >= threshold;
    }

    private static void showRateDialog(final Context context) {
        // Asked once: the dialog is not shown again, whatever the answer.
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setCancelable(sConfig.mCancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (sConfig.mMessageId != 0) {
            builder.setMessage(sConfig.mMessageId);
        }
        builder.show();
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app: the store's web page instead.
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
                // Nothing can show the page.
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * When to ask and what the dialog says.
     */
    public static class Config {
        private final int mCriteriaInstallDays;
        private final int mCriteriaLaunchTimes;
        private int mMessageId = 0;
        private boolean mCancelable = true;

        /**
         * @param criteriaInstallDays  days after the first launch before asking
         * @param criteriaLaunchTimes  launches before asking
         */
        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            mCriteriaInstallDays = criteriaInstallDays;
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }

        public void setMessage(int stringId) {
            mMessageId = stringId;
        }

        public void setCancelable(boolean cancelable) {
            mCancelable = cancelable;
        }
    }
}
