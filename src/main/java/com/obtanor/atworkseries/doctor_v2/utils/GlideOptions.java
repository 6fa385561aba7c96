package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each override only narrows the return type to GlideOptions, so chained calls keep this type. The
 * casts hold only while the superclass returns an object of this class.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    @SafeVarargs
    @CheckResult
    @NonNull
    public final GlideOptions applyTransforms(@NonNull Transformation<Bitmap>... transformations) {
        // Passes all the given transformations to the superclass in a single call.
        return (GlideOptions) super.transforms(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions I0(boolean flag) {
        return (GlideOptions) super.I0(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions J0(boolean flag) {
        return (GlideOptions) super.J0(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions apply(@NonNull RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    @Override
    @NonNull
    public final GlideOptions b() {
        return (GlideOptions) super.b();
    }

    /**
     * The apply* methods expose superclass calls under descriptive names and cast the result the
     * same way.
     */
    @CheckResult
    @NonNull
    public final GlideOptions applyCenterCrop() {
        return (GlideOptions) super.c();
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyCenterInside() {
        return (GlideOptions) super.d();
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyCircleCrop() {
        return (GlideOptions) super.e();
    }

    @Override
    @CheckResult
    public final GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyDisallowHardwareConfig() {
        return (GlideOptions) super.i();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyDontAnimate() {
        return (GlideOptions) super.l();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions m() {
        return (GlideOptions) super.m();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyEncodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (GlideOptions) super.encodeFormat(format);
    }

    /**
     * quality is annotated to lie between 0 and 100. The annotation is a lint hint, not a runtime
     * check.
     */
    @Override
    @CheckResult
    @NonNull
    public final GlideOptions p(@IntRange(from = 0L, to = 100L) int quality) {
        return (GlideOptions) super.p(quality);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions q(@DrawableRes int resourceId) {
        return (GlideOptions) super.q(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions r(@Nullable Drawable drawable) {
        return (GlideOptions) super.r(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions s(@DrawableRes int resourceId) {
        return (GlideOptions) super.s(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions t(@Nullable Drawable drawable) {
        return (GlideOptions) super.t(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyFitCenter() {
        return (GlideOptions) super.u();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions format(@NonNull DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    /**
     * frameTime is annotated as non-negative.
     */
    @CheckResult
    @NonNull
    public final GlideOptions applyFrame(@IntRange(from = 0L) long frameTime) {
        return (GlideOptions) super.frame(frameTime);
    }

    @Override
    @NonNull
    public final GlideOptions c0() {
        super.c0();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions d0(boolean flag) {
        return (GlideOptions) super.d0(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions e0() {
        return (GlideOptions) super.e0();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions f0() {
        return (GlideOptions) super.f0();
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyOptionalCircleCrop() {
        return (GlideOptions) super.g0();
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions h0() {
        return (GlideOptions) super.h0();
    }

    @CheckResult
    @NonNull
    public final GlideOptions applyOptionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.j0(transformation);
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions applyOptionalTransform(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideOptions) super.l0(resourceClass, transformation);
    }

    /**
     * This takes a single size, which is handed to m0.
     */
    @CheckResult
    @NonNull
    public final GlideOptions applyOverride(int size) {
        return (GlideOptions) super.m0(size);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions o0(@DrawableRes int resourceId) {
        return (GlideOptions) super.o0(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions p0(@Nullable Drawable drawable) {
        return (GlideOptions) super.p0(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public final <T> GlideOptions set(@NonNull Option<T> option, @NonNull T value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions signature(@NonNull Key key) {
        return (GlideOptions) super.signature(key);
    }

    /**
     * multiplier is annotated to lie between 0 and 1.
     */
    @Override
    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0.0D, to = 1.0D) float multiplier) {
        return (GlideOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions y0(boolean flag) {
        return (GlideOptions) super.y0(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions theme(@Nullable Resources.Theme theme) {
        return (GlideOptions) super.theme(theme);
    }

    /**
     * timeout is annotated as non-negative.
     */
    @CheckResult
    @NonNull
    public final GlideOptions applyTimeout(@IntRange(from = 0L) int timeout) {
        return (GlideOptions) super.B0(timeout);
    }

    @Override
    @CheckResult
    @NonNull
    public final GlideOptions C0(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.C0(transformation);
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions applyTransform(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideOptions) super.F0(resourceClass, transformation);
    }
}
