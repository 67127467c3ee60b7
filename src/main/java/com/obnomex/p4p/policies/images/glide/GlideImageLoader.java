package com.obnomex.p4p.policies.images.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.storage.CacheLoader;
import app.storage.ObjectCache;

import com.bumptech.glide.load.engine.k;
import com.bumptech.glide.o.h.g;
import com.bumptech.glide.o.h.h;
import com.bumptech.glide.o.h.i;
import com.obnomex.p4p.core.App;

public class GlideImageLoader extends CacheLoader {

    public GlideImageLoader(){
        i.l(de.motorpresse.ams.digimagkiosk.R.id.glide_tag);
    }

    @Override
    public void load(String key, Object context, ObjectCache cache) {

        // disk cache strategy depends on whether the key is a pdf:// source
        k dcs= key.startsWith("pdf://")?k.b:k.a;
        // Each callback writes into the passed ObjectCache under the same key, so the key is the
        // only link between request and result.
        h target = new h(){

            @Override
            public void e() {

            }

            @Override
            public void a(g cb) {

            }

            @Override
            public void h(g cb) {
                // request the original size
                ((com.bumptech.glide.o.g)cb).e(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }

            @Override
            public void k() {
            }

            @Override
            public void b(Drawable d) {
            }

            @Override
            public void i() {
            }

            @Override
            public void d(Drawable error) {
                cache.contains2(key);
            }

            @Override
            public void c(Object resource, com.bumptech.glide.o.i.b_2 transition) {
                // A successful load stores the decoded bitmap; the cast assumes the request was
                // built with asBitmap().
                cache.putBitmap(key,(Bitmap)resource);
            }

            @Override
            public void g(Drawable d) {
                // A null bitmap is stored, so the key gets an entry but no image.
                cache.putBitmap(key,(Bitmap)null);
            }

            @Override
            public void j(com.bumptech.glide.o.b_2 future) {
                // The request handle is kept with cache.put under the image key, and f() reads it
                // back with cache.get.
                cache.put(key,future);
            }

            @Override
            public com.bumptech.glide.o.b_2 f() {
                return (com.bumptech.glide.o.b_2)cache.get(key);
            }
        };
        ((GlideRequestManager) com.bumptech.glide.c_2.o(App.getInstance())).asBitmap().loadUrl(key).S(new com.bumptech.glide.p.b_2(context)).diskCacheStrategy(dcs).c0(target);


    }
}
