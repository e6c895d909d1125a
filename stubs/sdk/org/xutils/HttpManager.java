// Stand-in for xUtils3's HttpManager: runs requests over HttpURLConnection on background threads, callbacks on the main thread.
package org.xutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each get or post increments running and posts onWaiting for a progress callback. Then, on a
 * daemon thread of an unbounded pool, it posts onStarted, runs the HttpURLConnection exchange, and
 * posts onSuccess or onError followed by onFinished, lowering running just before onFinished. A
 * save path streams the body to that file, with onLoading at most every 300 ms plus a final
 * report.
 */
public class HttpManager {
    private static final String TAG = "xUtils-http";
    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final AtomicInteger running = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG + "-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    HttpManager() {
    }

    /** Requests made whose callbacks have not yet run (the start waits for them). */
    public static int running() {
        return running.get();
    }

    /**
     * Returns nothing, so a request cannot be cancelled and onCancelled never runs here; the
     * library's get and post return a Cancelable.
     */
    public <T> void get(RequestParams params, Callback.CommonCallback<T> callback) {
        request("GET", params, callback);
    }

    public <T> void post(RequestParams params, Callback.CommonCallback<T> callback) {
        request("POST", params, callback);
    }

    /** The result is the saved File when a save path is set, otherwise the body as a String. */
    private <T> void request(final String method, final RequestParams params, final Callback.CommonCallback<T> callback) {
        final Callback.ProgressCallback<T> progress = callback instanceof Callback.ProgressCallback
                ? (Callback.ProgressCallback<T>) callback : null;
        running.incrementAndGet();
        if (progress != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    progress.onWaiting();
                }
            });
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.onStarted();
                        }
                    });
                }
                Object result = null;
                Throwable error = null;
                try {
                    result = execute(method, params, progress);
                } catch (Throwable e) {
                    error = e;
                    if (x.isDebug()) {
                        Log.w(TAG, method + " " + params.getUri() + " failed", e);
                    }
                }
                final Object finalResult = result;
                final Throwable finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (finalError == null) {
                                try {
                                    callback.onSuccess((T) finalResult);
                                } catch (Throwable e) {
                                    // Only a String or File is ever produced, so a callback
                                    // declared for another type gets a ClassCastException and sees
                                    // onError(e, true); the library parses the body into the
                                    // declared type.
                                    callback.onError(e, true);
                                }
                            } else {
                                callback.onError(finalError, false);
                            }
                        } finally {
                            running.decrementAndGet();
                            callback.onFinished();
                        }
                    }
                });
            }
        });
    }

    private Object execute(String method, RequestParams params, final Callback.ProgressCallback<?> progress)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(params.getUri()).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                if (params.isMultipart()) {
                    writeMultipart(conn, params);
                } else {
                    conn.setFixedLengthStreamingMode(0);
                    conn.getOutputStream().close();
                }
            }
            int code = conn.getResponseCode();
            // A status outside 200 to 299 becomes a plain IOException, where the library raises
            // its HttpException holding the code.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + params.getUri());
            }
            InputStream in = conn.getInputStream();
            try {
                if (params.getSaveFilePath() == null) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(in, body, -1, null);
                    return body.toString("UTF-8");
                }
                File file = new File(params.getSaveFilePath());
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out, conn.getContentLength(), progress);
                } finally {
                    out.close();
                }
                return file;
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private void writeMultipart(HttpURLConnection conn, RequestParams params) throws IOException {
        String boundary = "----xUtilsBoundary" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        List<byte[]> heads = new ArrayList<byte[]>();
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        long length = tail.length;
        for (Object[] part : params.getFileParams()) {
            File file = (File) part[1];
            String type = (String) part[2];
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(file.getName());
            }
            if (type == null) {
                type = "application/octet-stream";
            }
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0]
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8");
            heads.add(head);
            length += head.length + file.length() + 2;
        }
        conn.setFixedLengthStreamingMode(length);
        OutputStream out = conn.getOutputStream();
        try {
            for (int i = 0; i < heads.size(); i++) {
                out.write(heads.get(i));
                InputStream in = new FileInputStream((File) params.getFileParams().get(i)[1]);
                try {
                    copy(in, out, -1, null);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(tail);
        } finally {
            out.close();
        }
    }

    private void copy(InputStream in, OutputStream out, final long total, final Callback.ProgressCallback<?> progress)
            throws IOException {
        byte[] buffer = new byte[8192];
        long current = 0;
        long lastReport = System.currentTimeMillis();
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            current += n;
            long now = System.currentTimeMillis();
            if (progress != null && now - lastReport >= 300) {
                lastReport = now;
                postLoading(progress, total, current);
            }
        }
        if (progress != null) {
            postLoading(progress, total < 0 ? current : total, current);
        }
    }

    private void postLoading(final Callback.ProgressCallback<?> progress, final long total, final long current) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progress.onLoading(total, current, true);
            }
        });
    }
}
