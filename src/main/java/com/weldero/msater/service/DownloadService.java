/*
 * An IntentService that downloads the file named by the url extra into a directory under external
 * storage and shows progress in notification 1000. It then broadcasts com.test.downloadComplete
 * with the file path and the Content-Length. onHandleIntent prepares the directory and the
 * notification, calls downloadApk, and cancels the notification. It sends the broadcast whether or
 * not a url was given. downloadApk fills the shared fileLength and downloadedBytes fields, and
 * progressUpdater reads them on the Handler every 500 ms to rebuild the notification.
 */
package com.weldero.msater.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    private NotificationManager manager;

    private Notification notification;

    private long fileLength;

    private long downloadedBytes;

    /**
     * Bound to the Looper of the thread that constructs the service, so progressUpdater runs there
     * and not on the worker thread that runs onHandleIntent.
     */
    private Handler handler = new Handler();

    private Notification.Builder builder;

    private File downloadDir;

    /**
     * Base of the final file path. Appending the fixed name in downloadApk gives the same file as
     * downloadDir plus "brightpeakmaster#2401.apk", so the existence check and the written file
     * agree.
     */
    private String apkPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/detect/brightpeakmaster#";

    public DownloadService() {
        super("com.weldero.msater.service.downloadservice");
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String url = null;
        if (bundle != null) {
            url = bundle.getString("url");
        }
        if (url != null) {
            downloadDir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/detect");
            if(!downloadDir.exists()){
                downloadDir.mkdir();
            }
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new Notification.Builder(getApplicationContext());
            builder.setContentTitle("版本更新下载").setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
                    .setProgress(100, 0, false);
            notification = builder.build();
            // Posted once with zero progress before the download. downloadApk blocks, and the same
            // id is cancelled when it returns.
            manager.notify(1000, notification);
            downloadApk(url);
            System.out.println("OK");
            manager.cancel(1000);
        }
        Intent downloadIntent = new Intent("com.test.downloadComplete");
        // Without a url, fileLength keeps its value from an earlier intent, or 0 on the first one,
        // because only downloadApk resets it.
        downloadIntent.putExtra("downloadFile", apkPath + "2401.apk");
        downloadIntent.putExtra("fileLength", fileLength);
        sendBroadcast(downloadIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the updater loop, which reposts itself every 500 ms unconditionally.
        handler.removeCallbacks(progressUpdater);
    }

    private Runnable progressUpdater = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            // The content text shows both sizes in MiB to one decimal place. For example, 5242880
            // of 20971520 bytes gives 25 percent and "5.0M/20.0M".
            float downloadedKB = downloadedBytes / 1024.0F;
            float downloadedMB = downloadedKB / 1024.0F;
            float fileSizeKB = fileLength / 1024.0F;
            float fileSizeMB = fileSizeKB / 1024.0F;
            builder.setProgress(100, (int) ((downloadedMB / fileSizeMB) * 100),
                    false).setContentText(
                    String.format("%.1f", downloadedMB) + "M/"
                            + String.format("%.1f", fileSizeMB) + "M");
            notification = builder.build();
            manager.notify(1000, notification);
            handler.postDelayed(progressUpdater, 500);
        }
    };

    private void downloadApk(String url) {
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
            // The header length is compared with an existing file's size below and is the divisor
            // of the progress ratio.
            fileLength = Long.valueOf(conn.getHeaderField("Content-Length"));
            File file = new File(apkPath + "2401.apk");
            if (!file.exists()) {
                File detectApk = new File(downloadDir, "brightpeakmaster#2401.apk");
                try {
                    fos = new FileOutputStream(detectApk);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                long fileSize = file.length();
                // A file of exactly the header length is kept and nothing is downloaded. A file of
                // any other size is deleted and rewritten from the start.
                if (fileSize == fileLength) {
                    return;
                } else {
                    file.delete();
                    File detectApk = new File(downloadDir,
                            "brightpeakmaster#2401.apk");
                    try {
                        fos = new FileOutputStream(detectApk);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            downloadedBytes = 0;
            BaseApplication.debugEnabled = true;
            inStream = conn.getInputStream();
            int responsCode = conn.getResponseCode();
            // Only a 200 response starts the notification updates and the copy loop.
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
