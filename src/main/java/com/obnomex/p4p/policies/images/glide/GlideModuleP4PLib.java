package com.obnomex.p4p.policies.images.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.b0.f;
import com.bumptech.glide.load.engine.b0.g;
import com.bumptech.glide.load.engine.b0.j;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.glide.PdfBitmapDecoder;
import com.obnomex.pdf.glide.PdfUriLoaderFactory;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

/**
 * Registers the PDF loading path and sizes the disk cache; the storage location follows the
 * download store's setting.
 */
public class GlideModuleP4PLib extends com.bumptech.glide.m.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, Registry registry) {
        // String models are routed through PdfUriLoaderFactory to a PdfServiceBitmapInputStream.
        registry.o(String.class, PdfServiceBitmapInputStream.class, new PdfUriLoaderFactory());
        registry.n(PdfServiceBitmapInputStream.class, Bitmap.class, new PdfBitmapDecoder(glide.d()));
    }

    @Override
    public void b(Context context, com.bumptech.glide.d_2 glideBuilder) {
        // Both branches use the same "gthumbs" name and 100 * 1024 * 1024 = 104,857,600 bytes;
        // only the storage variant differs.
        if (App.getInstance().getDownloadStore().useInternalStorage())
            glideBuilder.b(new g(context, "gthumbs", 100 * 1024 * 1024));
        else
            glideBuilder.b(new f(context, "gthumbs", 100 * 1024 * 1024));
        j.a_2 builder = new j.a_2(context);
        builder.b(0.7f);
        glideBuilder.c(builder.a());
    }
}
