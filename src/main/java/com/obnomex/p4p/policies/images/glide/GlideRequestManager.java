package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every builder this manager creates is a GlideRequestBuilder. The casts in asBitmap() and
        // asDrawable() rely on the superclass building through this method.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<android.graphics.drawable.Drawable> asDrawable() {
        return (GlideRequestBuilder<android.graphics.drawable.Drawable>) super.asDrawable();
    }

    // foreign options are wrapped so that only GlideRequestOptions are applied
    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        if (options instanceof com.obnomex.p4p.policies.images.glide.GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            // Foreign options are copied into a new GlideRequestOptions, so the options passed to
            // super.setRequestOptions() are always this subclass.
            super.setRequestOptions(new com.obnomex.p4p.policies.images.glide.GlideRequestOptions().applyOptions(options));
        }
    }

    /**
     * Typed asBitmap(); GlideImageLoader uses this name.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

}
