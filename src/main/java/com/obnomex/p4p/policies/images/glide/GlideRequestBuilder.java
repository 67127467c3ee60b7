package com.obnomex.p4p.policies.images.glide;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.f;
import com.bumptech.glide.g;
import com.bumptech.glide.h;
import com.bumptech.glide.load.e_2;
import com.bumptech.glide.load.k;
import com.bumptech.glide.load.n.d.l;

import java.io.File;

/**
 * Narrows return types so chained calls keep GlideRequestBuilder; each cast assumes the superclass
 * returns this builder or a copy of it.
 */
public class GlideRequestBuilder<TranscodeType> extends g implements Cloneable {

    /**
     * Package-private; instances come from GlideRequestManager.l.
     */
    GlideRequestBuilder(com.bumptech.glide.c_2 context, h requestManager, Class<TranscodeType> transcodeClass,
                        Context context1) {
        super(context, requestManager, transcodeClass, context1);
    }

    @Override
    public com.bumptech.glide.o.a_2 J() {
        return (GlideRequestBuilder) super.J();
    }

    @Override
    public com.bumptech.glide.o.a_2 K() {
        return (GlideRequestBuilder) super.K();
    }

    @Override
    public com.bumptech.glide.o.a_2 L() {
        return (GlideRequestBuilder) super.L();
    }

    @Override
    public com.bumptech.glide.o.a_2 N(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder) super.N(overrideWidth, overrideHeight);
    }

    @Override
    public com.bumptech.glide.o.a_2 P(f priority) {
        return (GlideRequestBuilder) super.P(priority);
    }

    @Override
    public com.bumptech.glide.o.a_2 R(com.bumptech.glide.load.f option, Object value) {
        return (GlideRequestBuilder) super.R(option, value);
    }

    @Override
    public com.bumptech.glide.o.a_2 T(boolean isCacheable) {
        return (GlideRequestBuilder) super.T(isCacheable);
    }

    @Override
    public com.bumptech.glide.o.a_2 U(k strategy) {
        return (GlideRequestBuilder) super.U(strategy);
    }

    @Override
    public com.bumptech.glide.o.a_2 X(boolean enabled) {
        return (GlideRequestBuilder) super.X(enabled);
    }

    @Override
    public g Y(com.bumptech.glide.o.d_2 requestListener) {
        // Returns this instead of the superclass result, so a chain stays on this builder.
        super.Y(requestListener);
        return this;
    }

    @Override
    public g Z_2(com.bumptech.glide.o.a_2 options) {
        return (GlideRequestBuilder) super.Z_2(options);
    }

    @Override
    public com.bumptech.glide.o.a_2 a(com.bumptech.glide.o.a_2 options) {
        // Both option-merging entry points go through Z_2, so a(...) and Z_2(...) behave the same.
        return (GlideRequestBuilder) super.Z_2(options);
    }

    @Override
    public Object clone() {
        // Copies through c_5(), so a clone is also a GlideRequestBuilder.
        return c_5();
    }

    @Override
    public com.bumptech.glide.o.a_2 d(Class resourceClass) {
        return (GlideRequestBuilder) super.d(resourceClass);
    }

    @Override
    public com.bumptech.glide.o.a_2 e(com.bumptech.glide.load.engine.k diskCacheStrategy) {
        return (GlideRequestBuilder) super.e(diskCacheStrategy);
    }

    @Override
    public com.bumptech.glide.o.a_2 f(l downsampleStrategy) {
        return (GlideRequestBuilder) super.f(downsampleStrategy);
    }

    @Override
    public g f0(File file) {
        // Returns this so a chain keeps the subclass type after setting a File model.
        super.f0(file);
        return this;
    }

    @Override
    public g g0(Object model) {
        super.g0(model);
        return this;
    }

    @Override
    public g h0(String url) {
        super.h0(url);
        return this;
    }

    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> c_5(){
        return (GlideRequestBuilder<TranscodeType>) super.c_5();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g(int errorId){
        return (GlideRequestBuilder<TranscodeType>) super.g(errorId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> O(@DrawableRes int resourceId){
        return (GlideRequestBuilder<TranscodeType>) super.O(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> S(@NonNull e_2 signature){
        return (GlideRequestBuilder<TranscodeType>) super.S(signature);
    }

    /**
     * Typed form of Y(...); the listener is bound to TranscodeType and the builder itself is
     * returned.
     */
    @NonNull
    public GlideRequestBuilder<TranscodeType> addListener(@Nullable com.bumptech.glide.o.d_2<TranscodeType> requestListener) {
        super.Y(requestListener);
        return this;
    }

    /**
     * Typed wrapper over e(...), used by GlideImageLoader to pick the disk cache strategy per key.
     */
    public  GlideRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.k diskCacheStrategy){
        return (GlideRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    /**
     * Typed wrapper over h0(...); a null string is passed through unchanged.
     */
    @NonNull public GlideRequestBuilder<TranscodeType> loadUrl(@Nullable String o) {
        super.h0(o);
        return this;
    }
}
