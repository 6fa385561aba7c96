package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own values in the default shared preferences.
 *
 * Paid state: BillingManager.queryPurchases is the only writer (setLicenseState for a
 * subscription, setAccountState for the one-time purchase), from the purchases the billing
 * client reports. The reads below only report what it stored; there are no keys, trial or expiry.
 *
 * Several names do not say what they store (kept as the callers call them): the "trial start
 * time" is the last sync time, the "expiry date" the default clinic id, "purchased" means local
 * changes not yet synced, the "pin length" is the sketch pen width, "reminder enabled" means the
 * first run is done, the "session token" is the Google account name and the "user name" the last
 * backup name.
 */
public class AppPrefs {

    /**
     * An action a feature gate runs once the feature is paid for. The key names the feature.
     */
    public interface KeyedAction {
        String getKey();

        void execute();
    }

    private static final String KEY_LICENSE_STATE = "billing_subscription_active";
    private static final String KEY_LICENSE_TOKEN = "billing_subscription_token";
    private static final String KEY_ACCOUNT_STATE = "billing_onetime_purchased";
    private static final String KEY_ACCOUNT_TOKEN = "billing_onetime_token";

    private static final String KEY_LAST_SYNC_TIME = "sync_last_time";
    private static final String KEY_DEFAULT_CLINIC = "default_clinic_id";
    private static final String KEY_LOCAL_CHANGES = "sync_local_changes";
    private static final String KEY_PEN_WIDTH = "sketch_pen_width";
    private static final String KEY_FIRST_RUN_DONE = "first_run_done";
    private static final String KEY_SYNC_ACCOUNT_NAME = "sync_account_name";
    private static final String KEY_SYNC_FOLDER_ID = "sync_folder_id";
    private static final String KEY_BACKUP_NAME = "backup_name";
    private static final String KEY_ATTACHMENTS_AS_LIST = "attachments_as_list_";
    private static final String KEY_ATTACHMENTS_BY_CATEGORY = "attachments_by_category_";

    /** The lock-screen library's preferences file and its PIN key. */
    private static final String LOCK_SCREEN_PREFS = "com.amirarcane.lockscreen";
    private static final String LOCK_SCREEN_PIN = "pin";

    private AppPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // --- paid state ---

    /**
     * Stored by BillingManager.queryPurchases only: whether a subscription (monthly or yearly) is
     * active, with its purchase token.
     */
    public static void setLicenseState(Context context, boolean active, String token) {
        prefs(context).edit()
                .putBoolean(KEY_LICENSE_STATE, active)
                .putString(KEY_LICENSE_TOKEN, active ? token : null)
                .apply();
    }

    /**
     * Stored by BillingManager.queryPurchases only: whether the one-time full version was bought.
     */
    public static void setAccountState(Context context, boolean purchased, String token) {
        prefs(context).edit()
                .putBoolean(KEY_ACCOUNT_STATE, purchased)
                .putString(KEY_ACCOUNT_TOKEN, purchased ? token : null)
                .apply();
    }

    /** A subscription is active. */
    public static boolean checkLicenseKey(Context context) {
        return context != null && prefs(context).getBoolean(KEY_LICENSE_STATE, false);
    }

    /** The one-time full version was bought. */
    public static boolean checkAccountKey(Context context) {
        return context != null && prefs(context).getBoolean(KEY_ACCOUNT_STATE, false);
    }

    /** The one-time full version was bought (same as checkAccountKey). */
    public static boolean hasFullAccess(Context context) {
        return checkAccountKey(context);
    }

    /** The one-time full version was bought (same as checkAccountKey). */
    public static boolean isFullVersion(Context context) {
        return checkAccountKey(context);
    }

    /** A subscription is active (same as checkLicenseKey). */
    public static boolean hasSubscription(Context context) {
        return checkLicenseKey(context);
    }

    /** The subscription's features are open: a subscription is active (same as checkLicenseKey). */
    public static boolean hasFeatureAccess(Context context) {
        return checkLicenseKey(context);
    }

    /** The signature on printouts is a subscription feature (same as checkLicenseKey). */
    public static boolean isSignatureEnabled(Context context) {
        return checkLicenseKey(context);
    }

    /**
     * Neither a subscription nor the one-time purchase: the free version, which shows ads.
     */
    public static boolean isAccessBlocked(Context context) {
        return !checkLicenseKey(context) && !checkAccountKey(context);
    }

    // --- sync ---

    /** "Purchased" here means: local changes not yet synced (set after every database write). */
    public static void setPurchased(Context context, boolean hasLocalChanges) {
        prefs(context).edit().putBoolean(KEY_LOCAL_CHANGES, hasLocalChanges).apply();
    }

    /** Local changes not yet synced. */
    public static boolean isPurchased(Context context) {
        return prefs(context).getBoolean(KEY_LOCAL_CHANGES, false);
    }

    /** The last sync time in milliseconds; 0 when never synced. */
    public static long getTrialStartTime(Context context) {
        return prefs(context).getLong(KEY_LAST_SYNC_TIME, 0L);
    }

    /** Stores now as the last sync time. */
    public static void setTrialStartTime(Context context) {
        prefs(context).edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
    }

    /** Forgets the last sync time, so the next sync fetches everything. */
    public static void clearTrialState(Context context) {
        prefs(context).edit().remove(KEY_LAST_SYNC_TIME).apply();
    }

    /** The Google account name used for sync; null when none is connected. */
    public static String getSessionToken(Context context) {
        return prefs(context).getString(KEY_SYNC_ACCOUNT_NAME, null);
    }

    public static void setSessionToken(Context context, String accountName) {
        prefs(context).edit().putString(KEY_SYNC_ACCOUNT_NAME, accountName).apply();
    }

    public static void clearSessionToken(Context context) {
        prefs(context).edit().remove(KEY_SYNC_ACCOUNT_NAME).apply();
    }

    /** The id of the app's Drive folder; null when not set. */
    public static String getAccountId(Context context) {
        return prefs(context).getString(KEY_SYNC_FOLDER_ID, null);
    }

    public static void setAccountId(Context context, String folderId) {
        prefs(context).edit().putString(KEY_SYNC_FOLDER_ID, folderId).apply();
    }

    // --- other settings ---

    /** The default clinic's id; 0 when none. */
    public static long getExpiryDate(Context context) {
        return prefs(context).getLong(KEY_DEFAULT_CLINIC, 0L);
    }

    /** Stores the default clinic's id; null forgets it. */
    public static void setExpiryDate(Context context, Long clinicId) {
        if (clinicId == null) {
            prefs(context).edit().remove(KEY_DEFAULT_CLINIC).apply();
        } else {
            prefs(context).edit().putLong(KEY_DEFAULT_CLINIC, clinicId).apply();
        }
    }

    /** The sketch pen width; 8 by default. */
    public static int getPinLength(Context context) {
        return prefs(context).getInt(KEY_PEN_WIDTH, 8);
    }

    public static void setPinLength(Context context, int penWidth) {
        prefs(context).edit().putInt(KEY_PEN_WIDTH, penWidth).apply();
    }

    /** The first run (first steps) is done. */
    public static boolean isReminderEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_RUN_DONE, false);
    }

    public static void setReminderEnabled(Context context, boolean firstRunDone) {
        prefs(context).edit().putBoolean(KEY_FIRST_RUN_DONE, firstRunDone).apply();
    }

    /** The name last given to a backup; "" when none. */
    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_BACKUP_NAME, "");
    }

    public static void setUserName(Context context, String backupName) {
        prefs(context).edit().putString(KEY_BACKUP_NAME, backupName).apply();
    }

    /** Attachments of this reference type show as a list (true) or a grid (false, the default). */
    public static boolean getPrimaryFlag(Context context, String refType) {
        return prefs(context).getBoolean(KEY_ATTACHMENTS_AS_LIST + refType, false);
    }

    public static void setPrimaryFlag(Context context, String refType, boolean asList) {
        prefs(context).edit().putBoolean(KEY_ATTACHMENTS_AS_LIST + refType, asList).apply();
    }

    /** Attachments of this reference type are grouped by category; false by default. */
    public static boolean getSecondaryFlag(Context context, String refType) {
        return prefs(context).getBoolean(KEY_ATTACHMENTS_BY_CATEGORY + refType, false);
    }

    public static void setSecondaryFlag(Context context, String refType, boolean byCategory) {
        prefs(context).edit().putBoolean(KEY_ATTACHMENTS_BY_CATEGORY + refType, byCategory).apply();
    }

    /** A lock-screen PIN is stored (by the lock-screen library). */
    public static boolean hasLockScreenPin(Context context) {
        return context.getSharedPreferences(LOCK_SCREEN_PREFS, Context.MODE_PRIVATE)
                .getString(LOCK_SCREEN_PIN, null) != null;
    }
}
