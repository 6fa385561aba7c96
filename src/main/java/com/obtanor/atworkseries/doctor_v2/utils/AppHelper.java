package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Context;

/**
 * App-wide set-up done once at start (InitializeApp) and before sharing a file.
 */
public class AppHelper {

    private static Context appContext;

    private AppHelper() {
    }

    /**
     * Keeps the application context and makes the app's folders (root and temp) that files are
     * written to and shared from.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppUtils.getAppRootDir(appContext);
        AppUtils.getTempDir(appContext);
    }

    /**
     * Before a file of the app is shared through its FileProvider uri: makes sure the set-up of
     * init has run (the shared folders exist).
     */
    public static void prepareShare(Context context) {
        if (appContext == null) {
            init(context);
        }
    }
}
