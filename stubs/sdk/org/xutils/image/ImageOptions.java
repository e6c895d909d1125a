// Stand-in for xUtils3's ImageOptions: the memory-cache and bitmap-config choices passed to Picasso.
package org.xutils.image;

import android.graphics.Bitmap;

/**
 * The library's builder also sets size, placeholders, crop and fade; those setters are absent
 * here.
 */
public class ImageOptions {
    private boolean useMemCache = true;
    private Bitmap.Config config;

    public boolean isUseMemCache() {
        return useMemCache;
    }

    public Bitmap.Config getConfig() {
        return config;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setUseMemCache(boolean useMemCache) {
            options.useMemCache = useMemCache;
            return this;
        }

        public Builder setConfig(Bitmap.Config config) {
            options.config = config;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
