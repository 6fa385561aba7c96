/*
 * Sets a light Roboto typeface on every TextView in a view tree. The typeface is loaded once from
 * the app assets and then cached.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {

    /**
     * Loaded on the first applyLightFont call and reused by every later call.
     */
    private static Typeface lightTypeface;

    /**
     * Recurses into each ViewGroup's children and leaves any other view that is not a TextView
     * unchanged.
     */
    private static void applyTypeface(View v, Typeface tf) {

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                applyTypeface(child, tf);
            }
        } else if (v instanceof TextView) {

            TextView tv = (TextView) v;
            tv.setTypeface(tf);
        }
    }

    public static void applyLightFont(Context ctx, final View v) {
        if (lightTypeface == null) {
            lightTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Light.ttf");
        }
        applyTypeface(v, lightTypeface);
    }
}
