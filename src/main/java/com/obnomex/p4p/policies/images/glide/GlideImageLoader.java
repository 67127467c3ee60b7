/*
 * Loads the image named by a string key as a Bitmap through Glide and delivers it into an
 * ObjectCache rather than a view. A fresh anonymous Target per call links Glide back to the cache:
 * the Request handle, the finished bitmap and a null on clearing are all stored there under the
 * same key.
 */
package com.obnomex.p4p.policies.images.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.storage.CacheLoader;
import app.storage.ObjectCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.core.App;

public class GlideImageLoader extends CacheLoader {

    public GlideImageLoader(){
        // ViewTarget stores its request on views under this resource id, which leaves the plain
        // view tag free for the app. Glide rejects this call once a ViewTarget has already used a
        // tag, so construct this loader before any view load starts.
        ViewTarget.setTagId(de.motorpresse.ams.digimagkiosk.R.id.glide_tag);
    }

    @Override
    public void load(String key, Object context, ObjectCache cache) {

        // disk cache strategy depends on whether the key is a pdf:// source
        DiskCacheStrategy dcs= key.startsWith("pdf://")?DiskCacheStrategy.NONE:DiskCacheStrategy.ALL;
        Target target = new Target(){

            @Override
            public void onStart() {

            }

            @Override
            public void removeCallback(SizeReadyCallback cb) {

            }

            @Override
            public void getSize(SizeReadyCallback cb) {
                // request the original size
                cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onLoadStarted(Drawable d) {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onLoadFailed(Drawable error) {
                cache.contains2(key);
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
                // The cast holds because the request below is built with asBitmap().
                cache.putBitmap(key,(Bitmap)resource);
            }

            @Override
            public void onLoadCleared(Drawable d) {
                cache.putBitmap(key,(Bitmap)null);
            }

            @Override
            public void setRequest(Request future) {
                // The request handle is kept with cache.put under the image key, and getRequest() reads it
                // back with cache.get.
                cache.put(key,future);
            }

            @Override
            public Request getRequest() {
                return (Request)cache.get(key);
            }
        };
        ((GlideRequestManager) Glide.with(App.getInstance())).asBitmap().loadUrl(key).signature(new ObjectKey(context)).diskCacheStrategy(dcs).into(target);


    }
}
