/*
 * Static helpers shared by the app's screens. The only shared state is the activity list: screens
 * register through add() and remove(), and finishProgram() finishes and forgets all of them. The
 * dialog helpers build AlertDialogs from string resources. onFailure sends server error codes
 * either to the login screen or to hintDialog. The rest are independent conversions (MD5,
 * rounding, date parsing), bitmap saving and merging, keyboard control, and setup of the OSS
 * client and broadcast receivers.
 */
package com.pelbenor.bike.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

    private static final String TAG = "---CommonUtils---";
    //打开的界面，退出登录或重新登录时关闭
    private static List<Activity> activityList = new ArrayList<>();

    /**
     * Duplicates are kept. An activity added twice needs two remove() calls, since
     * ArrayList.remove drops only the first match.
     */
    public static void add(Activity activity) {
        activityList.add(activity);
    }

    public static void remove(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭列表里的所有界面；LoginActivity在init()里调用时自己还没加入列表
     */
    public static void finishProgram() {
        // The loop runs over a copy, so it is unaffected if the list changes while activities
        // finish. clear() then empties the list in any case.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void networkDialog(Context context) {
        networkDialog(context, false);
    }

    /**
     * 网络不可用的提示
     *
     * @param isFinish 关闭对话框时是否关闭当前界面
     */
    public static void networkDialog(final Context context, final boolean isFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.hint));
        builder.setMessage(context.getString(R.string.network_unavailable));
        // When isFinish is true, Back cannot dismiss the dialog, so the user must press a button.
        // Both buttons then finish the screen.
        builder.setCancelable(!isFinish);
        builder.setPositiveButton(context.getString(R.string.network_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                finishIf(context, isFinish);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishIf(context, isFinish);
            }
        });
        builder.create().show();
    }

    private static void finishIf(Context context, boolean isFinish) {
        // Only an Activity context can be finished. For any other context this does nothing.
        if (isFinish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * 提示对话框
     */
    public static void hintDialog(Context context, String message) {
        // A dialog shown on a finishing activity could outlive its window, so the hint is dropped
        // instead.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.hint));
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.countersign), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 服务器返回的错误码：101 token错误，102 token过期，重新登录；其它提示
     */
    public static void onFailure(Context context, int code, String tag) {
        Log.i(tag, "---code=" + code);
        // For example, code 102 opens LoginActivity and shows no dialog. Code 500 shows
        // request_fail_code with 500 filled into its format argument.
        if (code == 101 || code == 102) {
            context.startActivity(new Intent(context, LoginActivity.class));
        } else {
            hintDialog(context, context.getString(R.string.request_fail_code, code));
        }
    }

    /**
     * 请求服务器失败
     */
    public static void serviceError(Context context, Throwable t) {
        Log.e(TAG, "serviceError: " + t);
        Toast.makeText(context, context.getString(R.string.service_error), Toast.LENGTH_LONG).show();
    }

    /**
     * 是否全是数字
     */
    public static boolean isNumber(String str) {
        // matches() requires the whole string to be digits: "123" is true, while "", "12a" and
        // null are false.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * md5加密，小写16进制
     */
    public static String md5(String str) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte into 0..255, so %02x always prints two
                // digits. Byte -1 becomes "ff" and byte 10 becomes "0a". The 16 digest bytes give
                // 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 保留一位小数
     */
    public static String DoubleRetainOne(double d) {
        // BigDecimal.valueOf goes through Double.toString, so 0.15 is rounded as 0.15 and gives
        // "0.2". HALF_UP rounds away from zero, so -0.15 gives "-0.2", and 2 gives "2.0".
        return BigDecimal.valueOf(d).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * 服务器的时间"yyyy-MM-dd HH:mm:ss"转成毫秒时间戳
     */
    public static String dateToStamp(String date) {
        try {
            // The date is parsed in the device's default time zone and returned as epoch
            // milliseconds in decimal. Unparseable input yields "0" instead of an exception.
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime());
        } catch (ParseException e) {
            Log.e(TAG, "dateToStamp: " + date);
            return "0";
        }
    }

    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * 保存图片到相册目录
     *
     * @return 图片路径，失败返回null
     */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "bicycle");
        // If the shared bicycle folder is missing and can't be created, the image goes to the
        // app's own Pictures folder instead.
        if (!dir.exists() && !dir.mkdirs()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting. Try-with-resources closes the stream on
            // both paths, and an IOException makes the method return null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        //通知相册
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }

    /**
     * 上下拼接两张图片
     *
     * @param isBaseMax true按宽的那张缩放，false按窄的那张缩放
     */
    public static Bitmap mergeBitmap_TB(Bitmap topBitmap, Bitmap bottomBitmap, boolean isBaseMax) {
        // If either image is null, the other is returned unchanged, or null when both are null.
        if (topBitmap == null) {
            return bottomBitmap;
        }
        if (bottomBitmap == null) {
            return topBitmap;
        }
        // Both images are scaled to one width and stacked. Example: top 400x300 and bottom
        // 800x200. With isBaseMax true the width is 800, the top becomes 800x600 and the result is
        // 800x800. With false the width is 400, the bottom becomes 400x100 and the result is
        // 400x400.
        int width = isBaseMax ? Math.max(topBitmap.getWidth(), bottomBitmap.getWidth())
                : Math.min(topBitmap.getWidth(), bottomBitmap.getWidth());
        Bitmap top = scaleToWidth(topBitmap, width);
        Bitmap bottom = scaleToWidth(bottomBitmap, width);
        Bitmap result = Bitmap.createBitmap(width, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return result;
    }

    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if (bitmap.getWidth() == width) {
            return bitmap;
        }
        // Height keeps the aspect ratio using integer division, with a floor of 1. A 1000x5 image
        // scaled to width 100 gives 5*100/1000 = 0, which is raised to 1.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 延时弹出软键盘
     */
    public static void showSoftInput(final EditText editText, int delay) {
        // The delay in milliseconds gives the view time to be laid out. Focus is requested before
        // the keyboard is asked for.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delay);
    }

    public static void hideSoftinput(Activity activity) {
        // The keyboard is hidden through the focused view's window token. With no focused view,
        // nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * OSS上传客户端（图片地址 http://bucket.oss-cn-beijing.aliyuncs.com/名字）
     */
    public static OSS getOss(Context context) {
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("OSS_ACCESS_KEY_ID", "OSS_ACCESS_KEY_SECRET");
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        //不走HttpDNS，请求按系统的网络设置（含代理）发出
        conf.setHttpDnsEnable(false);
        // The application context is passed, so the client keeps no reference to the calling
        // screen. A new client is built on every call.
        return new OSSClient(context.getApplicationContext(), "http://oss-cn-beijing.aliyuncs.com", credentialProvider, conf);
    }

    /**
     * 注册只收本应用广播的接收器：API 33 起不导出，更早的系统只收持有本应用签名权限的发送方
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The permission name is built from the package name: for package a.b it is
            // a.b.permission.APP_BROADCAST.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }
}
