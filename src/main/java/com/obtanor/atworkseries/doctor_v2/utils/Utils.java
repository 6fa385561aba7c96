package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Start-up helpers: reading assets, the sync notification and the export folder.
 */
public class Utils {

    /** The channel InitializeApp.createSyncChannel registers. */
    private static final String SYNC_CHANNEL_ID = "CHANNEL_ID_SYNC_MESSAGES";

    private Utils() {
    }

    /**
     * The stream's UTF-8 text; the stream is closed.
     */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) throw new IOException("no stream");
        return AppUtils.readStreamToString(in);
    }

    /**
     * The app ships no encoded data and has no decoder: this always returns null.
     */
    public static String decode(String encoded) {
        return null;
    }

    /**
     * A notification on the sync channel. With an intent, tapping it starts that activity
     * (requestCode tells its pending intent apart); text and intent may be null.
     */
    public static Notification buildNotification(Context context, int iconRes, String title, String text,
                                                 Intent intent, int requestCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SYNC_CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (text != null) {
            builder.setContentText(text);
        }
        if (intent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, flags));
        }
        return builder.build();
    }

    /**
     * The folder exports are written to (the app folder); it exists.
     */
    public static File getStorageDir(Context context) {
        return AppUtils.getAppFolder(context);
    }
}
