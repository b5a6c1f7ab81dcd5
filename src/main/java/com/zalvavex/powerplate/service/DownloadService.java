/*
 * Downloads a file from the start intent's "url" extra into PowerPlate.apk under the app's
 * external Downloads folder, or the cache dir when that folder is unavailable. The download runs
 * on a worker thread, then control returns to the main thread, which either hands the file to the
 * package installer or shows a failure toast. The static GVariable.isDowning flag is true from
 * just before the thread starts until that main-thread step runs, whether the download succeeded
 * or failed.
 */
package com.zalvavex.powerplate.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.zalvavex.powerplate.R;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.unit.LogUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 功能描述：后台下载新版本安装包，下载完成后调用系统安装
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing or malformed url makes download throw, and the catch below turns that into the
        // failure toast.
        final String url = intent.getStringExtra("url");
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The name is fixed, so each download overwrites the previous package.
        final File apk = new File(dir != null ? dir : getCacheDir(), "PowerPlate.apk");
        GVariable.isDowning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    download(url, apk);
                    success = true;
                } catch (Exception e) {
                    LogUtil.e(TAG, "download " + url + " failed: " + e);
                }
                // The anonymous Runnable can only read effectively final locals, so the outcome is
                // copied into done.
                final boolean done = success;
                // Toast, startActivity and stopSelf run on the main looper rather than the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        GVariable.isDowning = false;
                        if (done) {
                            install(apk);
                        } else {
                            Toast.makeText(DownloadService.this, R.string.updatefailed, Toast.LENGTH_SHORT).show();
                        }
                        // Stopping by startId leaves the service running if a later start arrived
                        // meanwhile.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // If the process is killed, the service is not restarted, so an interrupted download is
        // not resumed.
        return START_NOT_STICKY;
    }

    private void download(String url, File file) throws IOException {
        // execute blocks the calling thread, which is why download only runs on the worker thread.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                // Any non-2xx status, for example 404, fails the download with "HTTP 404".
                throw new IOException("HTTP " + response.code());
            }
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(response.body().source());
            sink.close();
        } finally {
            // The response is closed on every path, including the HTTP error above.
            response.close();
        }
    }

    //交给系统安装程序
    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // A Service is not an Activity context, so the new-task flag is required to start the
        // installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
