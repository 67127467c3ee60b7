package com.obnomex.p4p.policies.images.glide;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.f;
import com.bumptech.glide.load.k;
import com.bumptech.glide.load.n.d.l;
import com.bumptech.glide.o.a_2;
import com.bumptech.glide.o.e_2;

/**
 * Every override casts the superclass result to GlideRequestOptions, so chained calls keep this
 * type. If a superclass method ever returned a different options class, the cast would throw
 * ClassCastException.
 */
public final class GlideRequestOptions extends e_2 implements Cloneable {

    @Override
    public a_2 I() {
        // Returns this instead of the superclass result, so the cast is not needed here.
        super.I();
        return this;
    }

    @Override
    public a_2 J() {
        return (GlideRequestOptions) super.J();
    }

    @Override
    public a_2 K() {
        return (GlideRequestOptions) super.K();
    }

    @Override
    public a_2 L() {
        return (GlideRequestOptions) super.L();
    }

    @Override
    public a_2 b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    public a_2 d(Class resourceClass) {
        return (GlideRequestOptions) super.d(resourceClass);
    }

    @Override
    public a_2 e(com.bumptech.glide.load.engine.k diskCacheStrategy) {
        return (GlideRequestOptions) super.e(diskCacheStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 f(@NonNull l downsampleStrategy) {
        return (GlideRequestOptions) super.f(downsampleStrategy);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 N(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.N(overrideWidth, overrideHeight);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 O(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.O(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 P(@NonNull f priority) {
        return (GlideRequestOptions) super.P(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 R(@NonNull com.bumptech.glide.load.f option, @NonNull Object value) {
        return (GlideRequestOptions) super.R(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 T(boolean isCacheable) {
        return (GlideRequestOptions) super.T(isCacheable);
    }

    @Nullable
    @CheckResult
    @Override
    public a_2 U(@Nullable k strategy) {
        return (GlideRequestOptions) super.U(strategy);
    }

    @Nullable
    @CheckResult
    @Override
    public a_2 X(boolean enabled) {
        return (GlideRequestOptions) super.X(enabled);
    }

    @Nullable
    @CheckResult
    public GlideRequestOptions applyOptions(@Nullable a_2<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    @NonNull
    @Override
    public a_2 a(@NonNull a_2<?> o) {
        return (GlideRequestOptions) super.a(o);
    }

    @NonNull
    @Override
    public GlideRequestOptions c_5() {
        // Covariant return so callers get a GlideRequestOptions copy without casting.
        return (GlideRequestOptions) super.c_5();
    }

    @Override
    public Object clone() {
        // Copies through c_5() rather than Object.clone(), so a clone goes through the same copy
        // path as c_5().
        return (GlideRequestOptions) super.c_5();
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 g(int errorId) {
        return (GlideRequestOptions) super.g(errorId);
    }

    @NonNull
    @CheckResult
    @Override
    public a_2 S(@NonNull com.bumptech.glide.load.e_2 signature) {
        return (GlideRequestOptions) super.S(signature);
    }

}
