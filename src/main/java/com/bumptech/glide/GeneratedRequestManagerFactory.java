/*
 * Supplies Glide with a factory whose build method hands back a GlideRequestManager for each
 * lifecycle, so every RequestManager Glide creates through this factory is that subclass.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.obtanor.atworkseries.doctor_v2.utils.GlideRequestManager;

/**
 * Makes every RequestManager a GlideRequestManager, as Glide's generated factory does.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {

    @NonNull
    @Override
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Each call makes a new instance; the four arguments go through unchanged.
        return new GlideRequestManager(glide, lifecycle, treeNode, context);
    }
}
