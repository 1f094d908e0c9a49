/*
 * Loads images into ImageViews through Glide. init keeps the application context and registers a
 * GlideUrl loader that passes every GlideUrl through HuiHttp.resolveUrl before fetching. from()
 * rewrites String sources, picks a context and returns an ImageRequest. On that request,
 * figLoading and figError set the placeholder and error resources, and each loader method starts
 * the load into an ImageView.
 */
package com.l1512.frame.enter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.InputStream;

/**
 * Image loading through Glide. A source is a url or local path (String), a File, a Uri or a
 * resource id; http(s) urls go through HuiHttp.resolveUrl first.
 */
public class HuiImage {

    private static HuiImage instance = new HuiImage();
    /**
     * Holds the application context, not the one passed to init, so this singleton keeps no screen
     * alive.
     */
    private Context context;

    private HuiImage() {
    }

    public static HuiImage getInstance() {
        return instance;
    }

    /**
     * Called by reflection from ApplicationDispatch.
     */
    private void init(Context context) {
        this.context = context.getApplicationContext();
        // Loads the app hands to Glide itself, not through from, reach the same origin.
        Glide.get(this.context).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new StreamModelLoader<GlideUrl>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
                        // Glide calls this for each GlideUrl load; the url is rewritten by
                        // resolveUrl and then fetched by Glide's HttpUrlFetcher.
                        return new HttpUrlFetcher(new GlideUrl(HuiHttp.resolveUrl(url.toStringUrl())));
                    }
                };
            }

            // Nothing to release, because the factory holds no resources.
            @Override
            public void teardown() {
            }
        });
    }

    public ImageRequest from(Context context, Object source) {
        // Only String sources are rewritten. resolveUrl returns non-http strings such as local
        // paths unchanged, and File, Uri and resource id sources go to Glide as given.
        if (source instanceof String) {
            source = HuiHttp.resolveUrl((String) source);
        }
        // A fragment that has lost its activity passes null: the application context loads instead.
        return new ImageRequest(context != null ? context : this.context, source);
    }

    public static class ImageRequest {
        private Context context;
        private Object source;
        /**
         * Stays 0 unless figLoading is called, and is passed to Glide as the placeholder either
         * way.
         */
        private int loadingId;
        /**
         * Stays 0 unless figError is called, and is passed to Glide as the error image either way.
         */
        private int errorId;

        ImageRequest(Context context, Object source) {
            this.context = context;
            this.source = source;
        }

        public ImageRequest figLoading(int resId) {
            loadingId = resId;
            return this;
        }

        public ImageRequest figError(int resId) {
            errorId = resId;
            return this;
        }

        /**
         * Scaled by the ImageView's own scaleType.
         */
        public void loader(ImageView imageView) {
            // Each call starts a new Glide load tied to the request's context; loading into the
            // same ImageView again replaces Glide's earlier request for it.
            Glide.with(context).load(source).placeholder(loadingId).error(errorId).into(imageView);
        }

        public void loaderCrop(ImageView imageView) {
            Glide.with(context).load(source).placeholder(loadingId).error(errorId).centerCrop().into(imageView);
        }

        public void loaderCircle(ImageView imageView) {
            // -1 is the negative radius that loaderRounded reads as a circle.
            loaderRounded(imageView, -1);
        }

        /**
         * Center-cropped with rounded corners of radius px; 0 gives square corners.
         */
        public void loaderCropCorner(ImageView imageView, int radius) {
            // A radius of 0 or any negative value falls back to a plain centre crop, so this
            // method never gives a circle.
            if (radius <= 0) {
                loaderCrop(imageView);
            } else {
                loaderRounded(imageView, radius);
            }
        }

        // radius < 0 makes a circle
        private void loaderRounded(final ImageView imageView, final int radius) {
            // asBitmap makes Glide hand a Bitmap to the target, which setResource wraps in a
            // rounded drawable; centerCrop runs first, so the circle or corners are cut from the
            // cropped image.
            BitmapRequestBuilder<Object, Bitmap> request = Glide.with(context).load(source).asBitmap()
                    .placeholder(loadingId).error(errorId).centerCrop();
            request.into(new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    // The view's own resources give the drawable the screen density.
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), resource);
                    if (radius < 0) {
                        drawable.setCircular(true);
                    } else {
                        drawable.setCornerRadius(radius);
                    }
                    imageView.setImageDrawable(drawable);
                }
            });
        }
    }
}
