/*
 * Narrows the return type of Glide's fluent RequestBuilder methods to this subclass. A chain
 * started from GlideRequestManager therefore keeps loadUrl in reach at every step, as
 * GlideImageLoader's asBitmap().loadUrl(...).signature(...).diskCacheStrategy(...) chain needs.
 * Most overrides call the superclass and cast its result. The casts work because those methods
 * return this builder or a clone of it, and Object.clone keeps the runtime class. The load
 * variants and addListener return this directly instead.
 */
package com.obnomex.p4p.policies.images.glide;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private; instances come from GlideRequestManager.as.
     */
    GlideRequestBuilder(Glide context, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                        Context context1) {
        // GlideRequestManager.as passes its Glide instance, itself, the requested resource class
        // and its Android context, and all four go to RequestBuilder unchanged.
        super(context, requestManager, transcodeClass, context1);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional transformations skip resource types that have no matching transformation
        // instead of failing the load.
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (GlideRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        // Fixes the decode size in pixels. GlideImageLoader does not use this; it asks for the
        // original size through its Target.
        return (GlideRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // Option keys are typed, so value must match Y; setting the same option again replaces the
        // earlier value.
        return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
        // With true, the decoded result is neither read from nor written to the memory cache.
        return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(isCacheable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.transform(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean enabled) {
        // With true, source fetches run on an unbounded thread pool instead of the fixed-size
        // source pool.
        return (GlideRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(enabled);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        // Values set in options take precedence over the ones already on this builder.
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(File file) {
        // The superclass result is not passed on; this builder is returned, so the chain keeps the
        // subclass type.
        super.load(file);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String url) {
        // Has the same effect as loadUrl, and is also reached by dynamic dispatch from callers
        // that hold a plain RequestBuilder.
        super.load(url);
        return this;
    }

    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> clone(){
        // A clone is also a GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> error(int errorId){
        // Drawable resource id shown when the load fails.
        return (GlideRequestBuilder<TranscodeType>) super.error(errorId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId){
        return (GlideRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(@NonNull Key signature){
        // Glide adds the signature to the model's cache key, so a changed signature forces a new
        // load instead of a cache hit.
        return (GlideRequestBuilder<TranscodeType>) super.signature(signature);
    }

    /**
     * Typed addListener; the listener is bound to TranscodeType and the builder itself is
     * returned, so a chain stays on this builder.
     */
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        super.addListener(requestListener);
        return this;
    }

    /**
     * Typed diskCacheStrategy, used by GlideImageLoader to pick the disk cache strategy per key.
     */
    @Override
    public  GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy){
        return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Typed wrapper over load(String); a null string is passed through unchanged.
     */
    @NonNull public GlideRequestBuilder<TranscodeType> loadUrl(@Nullable String o) {
        super.load(o);
        return this;
    }
}
