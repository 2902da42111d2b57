/*
 * Loads an image URL into an ImageView with Glide through a lazily created singleton. Each load
 * sends the given value as an authorization header, center-crops the image, and uses one resource
 * id as both the placeholder and the error image.
 */
package cn.zenrorel.lib.call.api;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * 图片加载工具类。
 */
public class CallImageLoader {

    private volatile static CallImageLoader sInstance;

    private CallImageLoader() {
    }

    /**
     * Creation happens under the class lock, so every caller receives the same instance.
     */
    public static CallImageLoader get() {
        synchronized (CallImageLoader.class) {
            if (sInstance == null) {
                synchronized (CallImageLoader.class) {
                    if (sInstance == null) {
                        sInstance = new CallImageLoader();
                    }
                }
            }
            return sInstance;
        }
    }

    public void load(Context context, String url, ImageView target){
        // Delegates with an empty authorization value and holder 0, so the header is still
        // attached.
        load(context, "", url, 0, target);
    }

    public void load(Context context, String auth, String url, int holder, ImageView target) {
        // Wrapping the URL in a GlideUrl with LazyHeaders is how the authorization header reaches
        // Glide's network fetch.
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("authorization", auth)
                .build());
        Glide.with(context)
                .load(glideUrl)
                .placeholder(holder)
                .error(holder)
                .centerCrop()
                .into(target);
    }
}
