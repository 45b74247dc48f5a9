/*
 * Downloads an APK from the URL in the start intent's "apkUrl" extra into an "apk" folder on
 * external storage and then hands it to the package installer. The download runs on an AsyncTask
 * worker thread, and progress is shown in a custom notification posted with id 0. Once the file is
 * written, its package name and signatures are checked against the installed app, and the file is
 * deleted if they differ. The result string is passed to onPostExecute on the main thread, which
 * either opens the installer or shows the failure text with the last percentage. The fields carry
 * this state between the worker and the callback: sizes, file, streams and notification.
 */
package com.pelbenor.bike.map.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelbenor.bike.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateApkService extends Service {
    private String apkUrl;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private Intent updateIntent = null;
    private PendingIntent pendingIntent = null;
    /**
     * Total bytes from the Content-Length header, used as the denominator for the progress
     * percentage.
     */
    private int sumSize = 0;
    /**
     * Running count of bytes written so far, also read by the failure branch to show the last
     * percentage.
     */
    private int currentSize = 0;
    private String filePath = null;
    private File apkFile = null;
    private FileOutputStream out = null;
    private BufferedInputStream in = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("================", "IBinder");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted before any download starts and always uses id 0, so each
        // later notify replaces it instead of adding a new one.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.mipmap.app_icon;
        notification.contentView = new RemoteViews(getPackageName(), R.layout.download_apk_layout);
        notificationManager.notify(0, notification);
        Log.i("================", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("================", "onStartCommand");
        apkUrl = intent.getStringExtra("apkUrl");
        new DownLoadApk().execute(apkUrl);
        // If the process is killed, the system restarts the service with this same intent, so the
        // download starts over from the first byte.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the worker thread and returns only "success" or "fail", the exact strings that
     * onPostExecute compares against.
     */
    private String downloadFile(String url) {
        try {
            URL aUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.connect();
            sumSize = conn.getContentLength();

            if (ExistSDCard()) {
                filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "apk";
                File file = new File(filePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The fixed name means each download replaces the previous APK, because
                // FileOutputStream truncates an existing file.
                String fullPath = file.getAbsolutePath() + File.separator + "bike.apk";
                apkFile = new File(fullPath);
                if (!apkFile.exists()) {
                    apkFile.createNewFile();
                }
                in = new BufferedInputStream(conn.getInputStream());
                out = new FileOutputStream(apkFile);

                int len;
                byte[] buff = new byte[8192];
                Log.i("=-==-=-=-==-==-", "执行了5452");
                while ((len = in.read(buff)) != -1) {
                    currentSize += len;
                    out.write(buff, 0, len);
                    // The 100L makes the product a long, so it cannot overflow int on files over
                    // about 21 MB. For example, 4,096,000 of 8,192,000 bytes gives 409,600,000 /
                    // 8,192,000 = 50%.
                    notification.contentView.setTextViewText(R.id.download_progress_text, (currentSize * 100L / sumSize) + "%");
                    notification.contentView.setProgressBar(R.id.download_progress, 100, (int) (currentSize * 100L / sumSize), false);
                    // The notification is re-posted after every chunk of up to 8 KB.
                    notificationManager.notify(0, notification);
                    Log.i("=-==-=-=-==-==-", "执行了当前大小：" + currentSize + "总大小：" + sumSize);
                }
                out.flush();
                in.close();
                out.close();
                // The check runs only after the streams are flushed and closed, so PackageManager
                // parses the complete archive.
                if (!isSignedLikeThisApp(apkFile)) {
                    apkFile.delete();
                    return "fail";
                }
                return "success";
            } else {
                return "fail";
            }
        } catch (MalformedURLException e) {
            Log.i("=-==-=-=-==-==-", "执行了1111");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("=-==-=-=-==-==-", "执行了22222");
            e.printStackTrace();
        } finally {
            // Covers the exception paths, where the streams are still open when the catch blocks
            // run.
            try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ignored) { }
        }
        return "fail";
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute runs on the main thread, where the
     * notification and activity calls are made.
     */
    private class DownLoadApk extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return downloadFile(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if ("success".equals(s)) {
                updateIntent = new Intent(Intent.ACTION_VIEW);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri contentUri = Uri.fromFile(apkFile);
                updateIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                pendingIntent = PendingIntent.getActivity(UpdateApkService.this, 0, updateIntent, 0);
                notification.contentIntent = pendingIntent;
                notification.contentView.setTextViewText(R.id.download_text, getResources().getString(R.string.download_success));
                notification.contentView.setTextViewText(R.id.download_progress_text, "100%");
                notification.contentView.setProgressBar(R.id.download_progress, 100, 100, false);
                notificationManager.notify(0, notification);
                // The finished notification is removed right after being posted, so the installer
                // screen started next is what the user sees.
                notificationManager.cancel(0);
                startActivity(updateIntent);
                stopSelf();
            } else if ("fail".equals(s)) {
                // the total size is still 0 when the download failed before connecting
                int progress = sumSize > 0 ? (int) (currentSize * 100L / sumSize) : 0;
                notification.contentView.setTextViewText(R.id.download_text, getResources().getString(R.string.download_fail));
                notification.contentView.setTextViewText(R.id.download_progress_text, progress + "%");
                notification.contentView.setProgressBar(R.id.download_progress, 100, progress, false);
                notificationManager.notify(0, notification);
                stopSelf();
            }
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and its
     * signature array equals the installed app's element by element and in the same order.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only in the mounted read-write state; a read-only mount counts as no storage.
     */
    private boolean ExistSDCard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onDestroy() {
        Log.i("================", "onDestroy");
        super.onDestroy();
    }

}
