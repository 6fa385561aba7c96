package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of the class Glide's annotation processor generates for an app. Glide
 * looks this class up by name when it starts and takes its RequestManagerFactory, so
 * Glide.with(...) returns the app's GlideRequestManager, which GlideProvider casts to.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    // Glide calls this constructor by reflection, with the application context.
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    /**
     * The app declares no Glide modules in its manifest, so there is nothing to parse.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
