/*
 * Configures Glide once for the app. registerComponents lets a String model become a
 * PdfServiceBitmapInputStream, which is then decoded into a Bitmap. applyOptions sets the disk
 * cache folder and size and the memory budget.
 */
package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.glide.PdfBitmapDecoder;
import com.obnomex.pdf.glide.PdfUriLoaderFactory;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

/**
 * Registers the PDF loading path and sizes the disk cache; the storage location follows the
 * download store's setting.
 * Glide reaches it through com.bumptech.glide.GeneratedAppGlideModuleImpl.
 */
@GlideModule
public class GlideModuleP4PLib extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend places this loader ahead of Glide's built-in String loaders, so it gets the
        // first chance at every String model.
        registry.prepend(String.class, PdfServiceBitmapInputStream.class, new PdfUriLoaderFactory());
        // Decoded bitmaps take their memory from Glide's shared pool, so recycled bitmaps can be
        // reused.
        registry.append(PdfServiceBitmapInputStream.class, Bitmap.class, new PdfBitmapDecoder(glide.getBitmapPool()));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder glideBuilder) {
        // Both branches use the folder gthumbs and 100 * 1024 * 1024 = 104,857,600 bytes. The
        // external-preferred factory falls back to internal cache when external storage is
        // unavailable.
        if (App.getInstance().getDownloadStore().useInternalStorage())
            glideBuilder.setDiskCache(new InternalCacheDiskCacheFactory(context, "gthumbs", 100 * 1024 * 1024));
        else
            glideBuilder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, "gthumbs", 100 * 1024 * 1024));
        MemorySizeCalculator.Builder builder = new MemorySizeCalculator.Builder(context);
        // Caps the memory cache plus the bitmap pool at 70% of the app's memory class; a 256 MB
        // class gives about 179 MB.
        builder.setMaxSizeMultiplier(0.7f);
        glideBuilder.setMemorySizeCalculator(builder.build());
    }
}
