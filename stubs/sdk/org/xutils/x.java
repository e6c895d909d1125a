// Stand-in for xUtils3's x: init, DbManager per database, HTTP over HttpURLConnection, images via Picasso.
package org.xutils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Application, one HttpManager, one ImageManager and a DbManager per database name in
 * static fields. getDb, http and image create these lazily under the class lock, and getDb needs
 * Ext.init first. Images load through Picasso on the main thread, reposting calls from other
 * threads, where the library uses its own loader.
 */
public final class x {
    private static Application app;
    private static boolean debug;
    private static HttpManager httpManager;
    private static ImageManager imageManager;
    private static final Map<String, DbManager> dbs = new HashMap<String, DbManager>();

    private x() {
    }

    public static class Ext {
        public static void init(Application application) {
            if (app != application) {
                // a new process (or a new test's application) opens its databases anew
                dbs.clear();
            }
            app = application;
        }

        public static void setDebug(boolean isDebug) {
            debug = isDebug;
        }
    }

    static Application app() {
        if (app == null) {
            throw new IllegalStateException("x.Ext.init(Application) was not called");
        }
        return app;
    }

    static boolean isDebug() {
        return debug;
    }

    /** One DbManager per database name, opened (and its open listener told) on first use. */
    public static synchronized DbManager getDb(DbManager.DaoConfig config) throws DbException {
        DbManager db = dbs.get(config.getDbName());
        if (db == null) {
            db = new DbManager(app(), config);
            dbs.put(config.getDbName(), db);
        }
        return db;
    }

    public static synchronized HttpManager http() {
        if (httpManager == null) {
            httpManager = new HttpManager();
        }
        return httpManager;
    }

    public static synchronized ImageManager image() {
        if (imageManager == null) {
            imageManager = new ImageManager();
        }
        return imageManager;
    }

    public static class ImageManager {
        public void bind(final ImageView view, final String url, final ImageOptions options) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bind(view, url, options);
                    }
                });
                return;
            }
            RequestCreator request = Picasso.with(view.getContext()).load(url);
            if (options != null) {
                if (!options.isUseMemCache()) {
                    request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                }
                if (options.getConfig() != null) {
                    request.config(options.getConfig());
                }
            }
            request.into(view);
        }
    }
}
