/*
 * Reads a QR code from the camera preview and turns it into a bike number. The camera opens only
 * when the preview surface exists and the screen is resumed, and it closes on pause or when the
 * surface goes away. Each preview frame is decoded until one succeeds. The number is then either
 * broadcast to one of three user-guide receivers, chosen by intent flags, or sent to unlocking().
 * unlocking() is static and shared with the manual number screen: it posts the request, broadcasts
 * UNLOCKING_SUCCESS and finishes the caller on code 200, and shows a dialog for any other result.
 */
package com.pelbenor.bike.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelbenor.bike.R;
import com.pelbenor.bike.map.BroadCastValues;
import com.pelbenor.bike.map.service.MapService;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * @description 扫描车身二维码：用户指南的反馈界面拿回车辆编号，首页扫码则直接开锁
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";
    private SurfaceHolder surfaceHolder;
    /**
     * On first start surfaceCreated opens the camera. After a pause the surface may still exist,
     * and then no new surfaceCreated arrives, so onResume uses this flag to reopen it.
     */
    private boolean hasSurface;
    private Camera camera;
    //扫到一次后不再识别
    private boolean decoded;
    /**
     * One reader is reused for every frame. It is reset after each attempt in the finally block.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * When more than one flag is true, isUserGuide wins, then isUserGuideTwo, then
     * isUserGuideThree.
     */
    private boolean isUserGuide, isUserGuideTwo, isUserGuideThree;
    /**
     * The coordinates arrive as strings in the launching intent and are passed to unlocking
     * unchanged.
     */
    private String curLat, curLng;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_capture;
    }

    @Override
    protected void init() {
        isUserGuide = getIntent().getBooleanExtra("isUserGuide", false);
        isUserGuideTwo = getIntent().getBooleanExtra("isUserGuideTwo", false);
        isUserGuideThree = getIntent().getBooleanExtra("isUserGuideThree", false);
        curLat = getIntent().getStringExtra("curLat");
        curLng = getIntent().getStringExtra("curLng");
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imb_back) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    /**
     * 相机，预览帧经它的PreviewCallback送来识别
     */
    public Camera getCamera() {
        return camera;
    }

    private void openCamera() {
        // Both surfaceCreated and onResume can call this, so the null check stops a second
        // Camera.open while one camera is held.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceHolder);
            // This only rotates the on-screen preview for portrait. The frames given to
            // onPreviewFrame stay in the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "openCamera: " + e);
            // Releases a half-opened camera and sets it back to null, so a later openCamera tries
            // again from scratch.
            closeCamera();
            CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_permission));
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a camera that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Once set, decoded is never cleared, so after one successful read every later frame is
        // ignored for the life of this screen.
        if (decoded) {
            return;
        }
        // The preview size is read on each frame, and the whole frame is used as the scan area,
        // with no crop or mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        //预览帧是YUV（NV21），亮度部分就够识别二维码
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            // HybridBinarizer turns the luminance into black and white before QRCodeReader looks
            // for a code.
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A ReaderException means this frame held no readable code, so the method waits for
            // the next frame.
            return;
        } finally {
            // The reader is reset whether or not decoding worked, so no state from one frame
            // carries into the next.
            reader.reset();
        }
        // The bike number is the text after the last '='. For example, "…?no=12345" gives "12345".
        // Plain "12345" has no '=', so lastIndexOf returns -1, +1 gives 0, and the whole trimmed
        // text is used.
        decoded = true;
        //车身二维码是车辆编号，或以"=编号"结尾的链接
        String number = text.substring(text.lastIndexOf('=') + 1).trim();
        Log.i(TAG, "onPreviewFrame: number=" + number);
        if (isUserGuide || isUserGuideTwo || isUserGuideThree) {
            String action = isUserGuide ? BroadCastValues.SCAN_SUCCESS
                    : isUserGuideTwo ? BroadCastValues.SCAN_TWO_SUCCESS : BroadCastValues.SCAN_THREE_SUCCESS;
            // setPackage limits the broadcast to receivers inside this app.
            Intent intent = new Intent(action).setPackage(getPackageName());
            intent.putExtra("number", number);
            sendBroadcast(intent);
            finish();
        } else {
            // The unlocking call passes this activity, so on success it is the scanner that
            // closes. Because decoded stays true, a failed unlock does not start scanning again on
            // this screen.
            unlocking(this, number, curLat, curLng);
        }
    }

    /**
     * 开锁（扫码和手动输入车号共用）：成功后通知首页开始骑行，关闭当前界面
     */
    public static void unlocking(final Activity activity, final String number, String lat, String lng) {
        // The progress dialog opens before the request and is dismissed first thing in both
        // callbacks.
        RequestDialog.show(activity);
        // The token comes from the "save_name" preferences. When it is missing, the literal string
        // "null" is sent.
        SharedPreferences sp = activity.getSharedPreferences("save_name", Context.MODE_PRIVATE);
        // A Retrofit instance is built on each call, using the shared RetrofitHttp client and the
        // JSON converter, so the body arrives as a JSONObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        Map<String, String> paramsMap = new HashMap<>();
        // The parameters are sent as a map of strings. lat and lng are passed through exactly as
        // the caller gave them.
        paramsMap.put("requestType", "30004");
        paramsMap.put("token", sp.getString("token", "null"));
        paramsMap.put("bikeNumber", number);
        paramsMap.put("lat", lat);
        paramsMap.put("lng", lng);
        retrofit.create(MapService.class).unlocking(paramsMap).enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(activity);
                // A null body, as Retrofit gives for a non-2xx status, is sent on to onFailure
                // wrapped in an HttpException, so every failure reaches serviceError.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject jsonObject = response.body();
                try {
                    int code = jsonObject.getInt("code");
                    // The hint is looked up before branching. Code 200 is success. A code with a
                    // known hint shows that message. Any other code goes to CommonUtils.onFailure.
                    int hint = unlockingHint(code);
                    if (code == 200) {
                        Intent intent = new Intent(BroadCastValues.UNLOCKING_SUCCESS).setPackage(activity.getPackageName());
                        intent.putExtra("number", number);
                        activity.sendBroadcast(intent);
                        // Finishes whichever screen started the unlock: the scanner, or the manual
                        // number screen.
                        activity.finish();
                    } else if (hint != 0) {
                        CommonUtils.hintDialog(activity, activity.getResources().getString(hint));
                    } else {
                        CommonUtils.onFailure(activity, code, TAG);
                    }
                } catch (JSONException e) {
                    // A body without an integer "code" is only logged. The dialog is already
                    // dismissed and the screen stays open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(activity);
                CommonUtils.serviceError(activity, t);
            }
        });
    }

    //与首页预约时相同的错误提示
    private static int unlockingHint(int code) {
        // Maps the server codes 30001–30009 to message resources. Any other code returns 0, and
        // the caller takes that to mean there is no specific hint.
        switch (code) {
            case 30001: return R.string.bicycle_is_in_use;
            case 30002: return R.string.bicycle_has_been_damaged;
            case 30003: return R.string.bicycle_has_been_scrapped;
            case 30004: return R.string.bicycle_has_been_reservation;
            case 30005: return R.string.bike_lock_success;
            case 30006: return R.string.has_a_bike_of_appointment;
            case 30007: return R.string.not_through_the_certification;
            case 30008: return R.string.not_sufficient_funds;
            case 30009: return R.string.unpaid_orders;
            default: return 0;
        }
    }
}
