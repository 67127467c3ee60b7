package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.h;
import com.bumptech.glide.l.m;
import com.bumptech.glide.o.e_2;

public class GlideRequestManager extends h {
    public GlideRequestManager(
            com.bumptech.glide.c_2 glide,
            com.bumptech.glide.l.h lifecycle,
            m treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> l(@NonNull Class<ResourceType> resourceClass) {
        // Every builder this manager creates is a GlideRequestBuilder. The casts in m(), n() and
        // asBitmap() rely on the superclass building through this method.
        return new GlideRequestBuilder<>(c, this, resourceClass, d);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<Bitmap> m() {
        return (GlideRequestBuilder<Bitmap>) super.m();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestBuilder<android.graphics.drawable.Drawable> n() {
        return (GlideRequestBuilder<android.graphics.drawable.Drawable>) super.n();
    }

    // foreign options are wrapped so that only GlideRequestOptions are applied
    @Override
    protected void r(@NonNull e_2 options) {
        if (options instanceof com.obnomex.p4p.policies.images.glide.GlideRequestOptions) {
            super.r(options);
        } else {
            // Foreign options are copied into a new GlideRequestOptions, so the options passed to
            // super.r() are always this subclass.
            super.r(new com.obnomex.p4p.policies.images.glide.GlideRequestOptions().applyOptions(options));
        }
    }

    /**
     * Same result as m(); GlideImageLoader uses this name.
     */
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.m();
    }

}
