package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

public class ThemeUtils {

    /**
     * SRC_ATOP keeps each icon's shape and transparency and replaces only its colour.
     */
    public static void tintMenuIcons(Menu menu, @ColorInt int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // If we don't mutate the drawable, then all drawable's with this id will have a color
                // filter applied to it.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static int getRandomMaterialColor(Context context, String typeColor) {
        int returnColor = Color.GRAY;
        // The colour array is looked up by name, "mdcolor_" plus typeColor. An id of 0 means no
        // such array exists, so gray is returned.
        int arrayId = context.getResources().getIdentifier("mdcolor_" + typeColor, "array", context.getPackageName());

        if (arrayId != 0) {
            TypedArray colors = context.getResources().obtainTypedArray(arrayId);
            if (colors.length() > 0) {
                // The index is always in the range 0 to length minus 1, because Math.random() is
                // below 1.
                int index = (int) (Math.random() * colors.length());
                returnColor = colors.getColor(index, Color.GRAY);
                colors.recycle();
            }
        }
        return returnColor;
    }

    /**
     * Changes the color of the status bar (only supported on API 21+)
     *
     * @param activity      The Activity to change the status bar for
     * @param statusBarColor    The ID of the color resource to use
     */
    public static void setStatusBarColorRes( Activity activity, @ColorRes int statusBarColor ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar backgrounds
            // and the status bar is not translucent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            Resources resources = activity.getResources();
            window.setStatusBarColor(resources.getColor(statusBarColor));
        }
    }

    /**
     * Fills the window background with the colour resource, e.g. a translucent overlay behind a card.
     */
    public static void setWindowColor(Activity activity, @ColorRes int windowColor) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(windowColor)));
    }

    /**
     * Lets the window fill the screen, so its background covers what lies behind it.
     */
    public static void setupWindow(Activity activity) {
        activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public static void applyLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.findViewById(android.R.id.content);
            // The light flag is ORed into the existing flags so other system UI flags are kept. It
            // makes status bar icons dark and needs API 23.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
