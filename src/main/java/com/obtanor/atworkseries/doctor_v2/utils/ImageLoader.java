/*
 * Loads an image file into an ImageView through Glide as a bitmap and shows it cropped to a
 * circle.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;

public class ImageLoader {

    private static final String TAG = "n";

    /**
     * Both caches are bypassed, so the file is decoded fresh on each call. The signature, built
     * from the MIME type and last-modified time, ties the request to the file's current version.
     * Any exception thrown while building the request, including one caused by a null file, is
     * only logged.
     */
    public static void loadCircularImage (final Activity activity, final Context context, final ImageView imageView, File f) {
        try {
            GlideProvider.withActivity(activity)
                    .asBitmap()
                    .load(f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .signature(new MediaStoreSignature(AppUtils.getMimeTypeFromName(f.getPath()), f.lastModified(), 0))
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Runs when the bitmap is ready. It wraps the bitmap in a circular
                            // drawable built from context's resources, so context must still be
                            // usable at that later point.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
