/*
 * Downloads a file from a given URL to the path built from Api.detectFilePrefix while a horizontal
 * ProgressDialog shows progress, then broadcasts com.test.downloadComplete with the file path and
 * the Content-Length. start sets up the dialog and directory, then passes
 * ThreadUtil.runInBackground a Runnable that calls downloadApk and sends the broadcast.
 * downloadApk fills the shared fileLength and downloadedBytes fields, and progressUpdater reads
 * them on the Handler every 500 ms to set the dialog's percentage.
 */
package com.weldero.msater.service;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.weldero.msater.cache.CacheUtils;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.executor.ThreadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CountDownUtils {

    private Context context;

    private String url;

    private long fileLength;

    private long downloadedBytes;

    private ProgressDialog progressDialog;

    /**
     * Uses the Looper of the thread that builds this object, so progressUpdater and the final
     * dismiss run there rather than on the download thread.
     */
    private Handler handler = new Handler();

    public CountDownUtils(Context context) {
        this.context = context;
    }

    public void start(final String url) {
        this.url = url;
        CacheUtils.init(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("正在下载...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (!Api.detectDir.exists()) {
            Api.detectDir.mkdir();
        }
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                downloadApk();
                // Sent after downloadApk returns, whether it finished, skipped a file that was
                // already complete, or failed. fileLength is still -1 if the length header was
                // never read.
                Intent intent = new Intent("com.test.downloadComplete");
                intent.putExtra("downloadFile",
                        Api.detectFilePrefix + "2401.apk");
                intent.putExtra("fileLength", fileLength);
                context.sendBroadcast(intent);
            }
        });
    }

    private Runnable progressUpdater = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            // The percentage is downloadedMB divided by fileSizeMB, times 100. For example, 5 MiB
            // of 20 MiB gives 0.25 * 100 = 25. Both sizes are scaled by the same 1024*1024, so the
            // ratio equals downloadedBytes / fileLength.
            float downloadedKB = downloadedBytes / 1024.0F;
            float downloadedMB = downloadedKB / 1024.0F;
            float fileSizeKB = fileLength / 1024.0F;
            float fileSizeMB = fileSizeKB / 1024.0F;
            progressDialog
                    .setProgress((int) ((downloadedMB / fileSizeMB) * 100));
            // Reposts itself every 500 ms until downloadedBytes equals fileLength exactly, then
            // dismisses the dialog.
            if (downloadedBytes != fileLength) {
                handler.postDelayed(progressUpdater, 500);
            } else {
                progressDialog.dismiss();
                handler.removeCallbacks(progressUpdater);
            }
        }
    };

    private void downloadApk() {
        HttpURLConnection conn = null;
        fileLength = -1;
        InputStream inStream = null;
        FileOutputStream fos = null;
        try {
            URL urlL = new URL(url);
            conn = (HttpURLConnection) urlL.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(3000);
            fileLength = Long.valueOf(conn.getHeaderField("Content-Length"));
            File file = new File(Api.detectFilePrefix + "2401.apk");
            if (!file.exists()) {
                File detectApk = file;
                try {
                    fos = new FileOutputStream(detectApk);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                long fileSize = file.length();
                // An existing file whose size matches the header length counts as already
                // downloaded, so no bytes are read and the dialog is closed.
                if (fileSize == fileLength) {
                    progressDialog.dismiss();
                    return;
                } else {
                    file.delete();
                    File detectApk = file;
                    try {
                        fos = new FileOutputStream(detectApk);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reset before progressUpdater is first posted so the percentage starts from zero.
            // BaseApplication.debugEnabled is set true around the copy and set back to false after
            // it.
            downloadedBytes = 0;
            BaseApplication.debugEnabled = true;
            inStream = conn.getInputStream();
            int responsCode = conn.getResponseCode();
            if (responsCode == 200) {
                handler.post(progressUpdater);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    downloadedBytes += len;
                }
            }
            BaseApplication.debugEnabled = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posted whatever the outcome, so the updater loop stops and the dialog closes after a
            // failure or an early return too.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(progressUpdater);
                    progressDialog.dismiss();
                }
            });
            try {
                if (fos != null) {
                    fos.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
