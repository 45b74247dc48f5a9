/*
 * Shows the summary of one finished bike trip and lets the rider pay for it or share it. init
 * copies the trip fields from whichever Intent extra matches the "type" code, initView writes them
 * into the layout, and once the map loads the start marker and a walking route from start to end
 * are drawn. An unpaid trip (status "0") opens a payment chooser: the Alipay path runs PayTask on
 * a worker thread and reports its result back through a Handler, while the WeChat path parses an
 * XML order into a PayReq and learns of success through a broadcast. Sharing combines a map
 * screenshot with a capture of the bottom panel, and a completed share asks the server for points.
 */
package com.pelbenor.bike.map.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.map.WalkRouteOverlay;
import com.pelbenor.bike.map.bean.EndBike;
import com.pelbenor.bike.map.bean.FinishBikeState;
import com.pelbenor.bike.map.service.MapService;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.activity.MyRedPacketActivity;
import com.pelbenor.bike.personal.bean.DealDetailsBean;
import com.pelbenor.bike.personal.bean.MyRewardsBean;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.PaySelectDialog;
import com.pelbenor.bike.utils.RedPackageDialog;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.pelbenor.bike.wxapi.WeiXinBean;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Acts as its own location source, location listener, map-load listener, route-search listener,
 * payment-choice callback and red-packet button handler, so the map SDK and the dialogs all call
 * back into this single instance.
 */
public class TripDetailActivity extends BaseActivity implements
        LocationSource, AMapLocationListener, AMap.OnMapLoadedListener, RouteSearch.OnRouteSearchListener,
        PaySelectDialog.PayItemCallBack, RedPackageDialog.RedPackageBtnClick{

    private static final String TAG = "TripDetail";
    /**
     * Value of Message.what used by payRunnable and matched in myHandler to recognise the Alipay
     * result.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created in onMapLoaded and filled in onWalkRouteSearched; it is null until the map has
     * loaded.
     */
    protected WalkRouteOverlay overlay;
    protected RouteSearch routeSearch;
    /**
     * Set only for type 1 and 2 trips that carry a red packet; a non-empty value makes
     * initRedPackageDialog open the dialog.
     */
    private String redPackageMoney;

    private TextView discountCouponText;
    private LinearLayout ll_bottom;
    private TextView txBikeNumber;
    private TextView tripStartTime;
    private TextView tripEndTime;
    private TextView txDistance;
    private TextView tripUnit;
    private TextView txDuration;
    private TextView txEnergy;
    private TextView txAmount;
    /**
     * At most one of these three beans is filled in init, chosen by the type code; the other two
     * stay null.
     */
    private FinishBikeState bikeState = null;
    private EndBike endBike = null;
    private DealDetailsBean dealDetailsBean = null;
    private BikePayBroad bikePayBroad;
    /**
     * Trip source code read from the Intent: 1 uses finishBikeState, 2 uses endBike, 3 and 4 both
     * use dealDetailsBean; any other value loads no trip data.
     */
    private int type = 0;
    /**
     * Trade status copied from the bean; initViewData opens the payment chooser only when it is
     * "0".
     */
    private String status = null;
    private String bikeNumber;
    private String startTime;
    private String endTime;
    private String distance;
    private String duration;
    private String energy;
    private String amount;
    /**
     * Copied from the bean but not read anywhere in this class.
     */
    private String bikeLine = null;
    private String startLat;
    private String startLng;
    private String endLat;
    private String endLng;
    /**
     * Height of ll_bottom in pixels, measured on the first layout pass; it stays 0 until then, and
     * myShot uses it to cut the panel out of the window capture.
     */
    private int bottomHeight = 0;
    private SharedPreferences sp;
    /**
     * Filled only when the trip bean has a coupon; initViewData hides the coupon text while it is
     * null.
     */
    private MyRewardsBean couponVo = null;//优惠券信息

    @Override
    protected int getContentViewId() {
        return R.layout.activity_trip_detail;
    }

    @Override
    protected void init() {
        // Each time the screen opens, "sp_pay_type" in the "save_name" preferences is set to "3",
        // and commit writes it synchronously before the trip fields are read.
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_pay_type", "3");
        editor.commit();
        type = getIntent().getIntExtra("type", 0);
        // The three branches read identical fields and differ only in the extra key and bean
        // class; if the expected extra is missing, every trip field stays null.
        if (type == 1){
            bikeState = (FinishBikeState)getIntent().getSerializableExtra("finishBikeState");
            if (bikeState != null){
                bikeNumber = bikeState.getTradeVo().getBikeUseVo().getNumber();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                // Start and end times arrive as seconds and are multiplied by 1000 for Date; HH:mm
                // keeps only hour and minute in the device time zone, so "3600" becomes 01:00 in
                // UTC.
                Date startDate = new Date(Long.parseLong(bikeState.getTradeVo().getBikeUseVo().getStartTime()) * 1000);
                Date endDate = new Date(Long.parseLong(bikeState.getTradeVo().getBikeUseVo().getEndTime()) * 1000);
                startTime = sdf.format(startDate);
                endTime = sdf.format(endDate);

                distance = bikeState.getTradeVo().getBikeUseVo().getDistance();
                duration = bikeState.getTradeVo().getBikeUseVo().getDuration();
                energy = bikeState.getTradeVo().getBikeUseVo().getCalorie();
                amount = bikeState.getTradeVo().getAmount();
                status = bikeState.getTradeVo().getStatus();
                bikeLine = bikeState.getTradeVo().getBikeUseVo().getOrbit();
                startLat = bikeState.getTradeVo().getBikeUseVo().getStartLat();
                startLng = bikeState.getTradeVo().getBikeUseVo().getStartLng();
                endLat = bikeState.getTradeVo().getBikeUseVo().getEndLat();
                endLng = bikeState.getTradeVo().getBikeUseVo().getEndLng();
                // Only types 1 and 2 read a red packet, so a type 3 or 4 trip never opens the red
                // packet dialog.
                if(bikeState.getRedpackVo() != null){
                    redPackageMoney = bikeState.getRedpackVo().getAmount();
                }
                if (bikeState.getCouponVo() != null){
                    couponVo = bikeState.getCouponVo();
                }
            }
        }else if (type == 2){
            // Same copy as the type 1 branch, taken from the EndBike extra.
            endBike = (EndBike)getIntent().getSerializableExtra("endBike");
            if (endBike != null){
                bikeNumber = endBike.getTradeVo().getBikeUseVo().getNumber();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date startDate = new Date(Long.parseLong(endBike.getTradeVo().getBikeUseVo().getStartTime()) * 1000);
                Date endDate = new Date(Long.parseLong(endBike.getTradeVo().getBikeUseVo().getEndTime()) * 1000);
                startTime = sdf.format(startDate);
                endTime = sdf.format(endDate);

                distance = endBike.getTradeVo().getBikeUseVo().getDistance();
                duration = endBike.getTradeVo().getBikeUseVo().getDuration();
                energy = endBike.getTradeVo().getBikeUseVo().getCalorie();
                amount = endBike.getTradeVo().getAmount();
                status = endBike.getTradeVo().getStatus();
                bikeLine = endBike.getTradeVo().getBikeUseVo().getOrbit();
                startLat = endBike.getTradeVo().getBikeUseVo().getStartLat();
                startLng = endBike.getTradeVo().getBikeUseVo().getStartLng();
                endLat = endBike.getTradeVo().getBikeUseVo().getEndLat();
                endLng = endBike.getTradeVo().getBikeUseVo().getEndLng();
                if (endBike.getRedpackVo() != null){
                    redPackageMoney = endBike.getRedpackVo().getAmount();
                }
                if (endBike.getCouponVo() != null){
                    couponVo = endBike.getCouponVo();
                }
            }
        }else if (type == 3 || type == 4){
            // Types 3 and 4 share this branch and read no red packet.
            dealDetailsBean = (DealDetailsBean)getIntent().getSerializableExtra("dealDetailsBean");
            if (dealDetailsBean != null){
                bikeNumber = dealDetailsBean.getTradeVo().getBikeUseVo().getNumber();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date startDate = new Date(Long.parseLong(dealDetailsBean.getTradeVo().getBikeUseVo().getStartTime()) * 1000);
                Date endDate = new Date(Long.parseLong(dealDetailsBean.getTradeVo().getBikeUseVo().getEndTime()) * 1000);
                startTime = sdf.format(startDate);
                endTime = sdf.format(endDate);

                distance = dealDetailsBean.getTradeVo().getBikeUseVo().getDistance();
                duration = dealDetailsBean.getTradeVo().getBikeUseVo().getDuration();
                energy = dealDetailsBean.getTradeVo().getBikeUseVo().getCalorie();
                amount = dealDetailsBean.getTradeVo().getAmount();
                status = dealDetailsBean.getTradeVo().getStatus();
                bikeLine = dealDetailsBean.getTradeVo().getBikeUseVo().getOrbit();
                startLat = dealDetailsBean.getTradeVo().getBikeUseVo().getStartLat();
                startLng = dealDetailsBean.getTradeVo().getBikeUseVo().getStartLng();
                endLat = dealDetailsBean.getTradeVo().getBikeUseVo().getEndLat();
                endLng = dealDetailsBean.getTradeVo().getBikeUseVo().getEndLng();
                if (dealDetailsBean.getCouponVo() != null){
                    couponVo = dealDetailsBean.getCouponVo();
                }
            }
        }

        // The receiver is registered here and unregistered in onDestroy, so it is listening before
        // a WeChat payment can begin.
        registerBroad();
    }

    /**
     * Listens for "wei_xin_run_pay_success", the broadcast that ends the WeChat payment flow
     * started in requestWeiXinOrderInformation.
     */
    private void registerBroad() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wei_xin_run_pay_success");
        bikePayBroad = new BikePayBroad();
        CommonUtils.registerReceiver(this, bikePayBroad, intentFilter);
    }

    @Override
    protected void initView() {
        // The activity is the click listener, so both buttons are dispatched by id in onClick.
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.share_layout).setOnClickListener(this);
        discountCouponText = (TextView) findViewById(R.id.discount_coupon_text);
        ll_bottom = (LinearLayout)findViewById(R.id.ll_bottom);
        txBikeNumber = (TextView)findViewById(R.id.tx_bike_number);
        tripStartTime = (TextView)findViewById(R.id.trip_start_time);
        tripEndTime = (TextView)findViewById(R.id.trip_end_time);
        txDistance = (TextView)findViewById(R.id.trip_detail_distance);
        tripUnit = (TextView)findViewById(R.id.trip_detail_distance_unit);
        txDuration = (TextView)findViewById(R.id.trip_detail_duration);
        txEnergy = (TextView)findViewById(R.id.trip_detail_energy);
        txAmount = (TextView)findViewById(R.id.trip_detail_carbon);
        // The panel height is known only after layout, so it is read in a global layout callback
        // rather than right after findViewById.
        ViewTreeObserver vto = ll_bottom.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so bottomHeight is measured once
                // and later layout changes do not update it.
                ll_bottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                bottomHeight = ll_bottom.getHeight();
            }
        });
        //初始化界面数据
        initViewData();
        // Runs after initViewData, so if the trip is unpaid and has a red packet, both dialogs are
        // created during initView.
        initRedPackageDialog();
    }

    /**
     * Requires distance and energy to be set, which means a type 1 to 4 Intent carrying its bean;
     * otherwise Double.parseDouble receives null and throws.
     */
    private void initViewData() {
        txBikeNumber.setText(bikeNumber);
        tripStartTime.setText(startTime);
        tripEndTime.setText(endTime);
        // Distance arrives in meters; above 1000 it is divided by 1000 and shown with the
        // kilometer label, so "2500" becomes 2.5 km while "1000" stays 1000 m.
        double dis = Double.parseDouble(distance);
        if (dis > 1000){
            dis =  dis / 1000;

            txDistance.setText(CommonUtils.DoubleRetainOne(dis));
            tripUnit.setText(getResources().getString(R.string.kilometer));
        }else {
            txDistance.setText(CommonUtils.DoubleRetainOne(dis));
            tripUnit.setText(getResources().getString(R.string.meter));
        }
        txDuration.setText(duration);
        txEnergy.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(energy)));
        txAmount.setText(amount);
        // Only status "0" opens the payment chooser, which reports the chosen method through
        // payItemCallBack.
        if ("0".equals(status)){
            new PaySelectDialog(this,this,0);
        }

        //获取优惠券信息，并加以判断
        if (couponVo != null){
            // The coupon text format depends on the coupon type code; a type other than "1" to "4"
            // leaves the view visible with its layout text.
            discountCouponText.setVisibility(View.VISIBLE);
            String type = couponVo.getCouponVo().getType();// 优惠券类型
            String name = couponVo.getCouponVo().getName();// 优惠券名称
            String value = couponVo.getCouponVo().getValue();// 面值
            if ("1".equals(type)) {
                // For type "1" the value is a fraction turned into a whole percentage, so "0.8"
                // shows as 80%; the int cast drops any fractional part.
                int percentage= (int)(Double.parseDouble(value) * 100);
                discountCouponText.setText(name + " " + getResources().getString(R.string.discount) + percentage + "%");
            }else if ("2".equals(type)){
                // For type "2" the raw value string is shown followed by the unit resource.
                discountCouponText.setText(name + " " + value + getResources().getString(R.string.unit));
            }else if ("3".equals(type)){
                // Types "3" and "4" show the same text.
                discountCouponText.setText(name + " " + getResources().getString(R.string.this_free));
            }else if ("4".equals(type)){
                discountCouponText.setText(name + " " + getResources().getString(R.string.this_free));
            }
        }else {
            discountCouponText.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null amount means no red packet, so no dialog is created.
     */
    private void initRedPackageDialog() {
        if (!TextUtils.isEmpty(redPackageMoney)) {
            new RedPackageDialog(this, this, redPackageMoney);
        }
    }
    /**
     * Called by RedPackageDialog; it opens the red packet list and closes this screen.
     */
    @Override
    public void redClick(View view) {
        startActivity(new Intent(this, MyRedPacketActivity.class));
        finish();
    }

    /**
     * Handles clicks on the views registered in initView; any other id falls to the default branch
     * and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;

            case R.id.share_layout:
                // The map is captured through the map SDK's screenshot callback, while myShot
                // captures the rest of the window separately.
                aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                    @Override
                    public void onMapScreenShot(Bitmap bitmap){
                    }
                    @Override
                    public void onMapScreenShot(Bitmap bitmap, int status) {
                        // Sharing starts only in the callback overload that receives a status and
                        // only when a bitmap arrived; the single-argument overload is left empty.
                        if (bitmap != null) {
                            showShare(null,bitmap);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Passing null leaves the target platform unset so the share GUI lets the user pick; the
     * result comes back through listener.
     */
    private void showShare(String platform,Bitmap bitmap) {
        OnekeyShare oks = new OnekeyShare();
        // Only a non-null platform is applied to OnekeyShare.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.setCallback(listener);
        // The share image is the map bitmap together with the bottom-panel capture from myShot,
        // joined by CommonUtils.mergeBitmap_TB, and the path returned by saveImageToGallery is
        // what is shared.
        oks.disableSSOWhenAuthorize();

        // 分享标题
        oks.setTitle(getResources().getString(R.string.run_details_share_title));
        // 标题链接
        oks.setTitleUrl("http://www.bikeshare.example/");
        // 分享文本
        oks.setText(getResources().getString(R.string.run_details_share_content));
        // 设置分享图片
        oks.setImagePath(CommonUtils.saveImageToGallery(this, CommonUtils.mergeBitmap_TB(bitmap, myShot(), true)));
        // 分享链接
        oks.setUrl("http://www.bikeshare.example/");
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Receives the share result; only a successful share may trigger a points request.
     */
    private PlatformActionListener listener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            Toast.makeText(TripDetailActivity.this, getResources().getString(R.string.share_success),
                    Toast.LENGTH_SHORT).show();
            int platformId = platform.getId();
            // Platform ids 1 and 2 send points type "2", ids 3 and 4 send "1", id 5 sends "3"; any
            // other id shows the toast and sends nothing.
            switch (platformId) {
                case 1:
                case 2:
                    addIntegral("2");
                    break;
                case 3:
                case 4:
                    addIntegral("1");
                    break;
                case 5:
                    addIntegral("3");
                    break;
            }
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            Toast.makeText(TripDetailActivity.this, getResources().getString(R.string.share_fail),
                    Toast.LENGTH_SHORT).show();
            Log.i(TAG, "=====share-error====" + throwable.getMessage());
        }

        @Override
        public void onCancel(Platform platform, int i) {
            Toast.makeText(TripDetailActivity.this, getResources().getString(R.string.share_cancel),
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Posts the share to the server as requestType "20017" with the given type and the saved
     * token; the reply is parsed as a JSONObject by JsonConverterFactory.
     */
    private void addIntegral(String type) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20017");
        // With no saved token the literal string "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("type", type);
        // A new Retrofit instance is built for each request, so the converter chosen here decides
        // that the body is a JSONObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/bikeapp/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        retrofit.create(MapService.class).requestShareIntegral(map).enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripDetailActivity.this);
                // A response without a body, such as a non-2xx status, is sent to the same
                // onFailure path as a network error.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject object = response.body();
                try {
                    // Code 200 only logs success; any other code is passed to
                    // CommonUtils.onFailure, and a body without "code" ends in the JSONException
                    // catch.
                    int code = object.getInt("code");
                    if (code == 200) {
                        Log.i(TAG, "========请求成功");
                    } else {
                        CommonUtils.onFailure(TripDetailActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripDetailActivity.this);
                CommonUtils.serviceError(TripDetailActivity.this, t);
            }
        });
    }
    // 截取当前屏幕
    private Bitmap myShot() {
        //获取当前屏幕图像
        View view = getWindow().getDecorView();
        // The window's drawing cache holds the panel below the map; the map itself comes from the
        // map SDK screenshot instead.
        view.buildDrawingCache();
        //获取状态栏高度
        Rect rect = new Rect();
        // rect.top of the visible frame is taken as the status bar height.
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeights = rect.top;
        //获取屏幕长和高
        Display display = getWindowManager().getDefaultDisplay();
        // Display size in pixels, read with the deprecated getWidth and getHeight calls.
        int widths = display.getWidth();
        int heights = display.getHeight();
        // 设置允许当前窗口保存缓存信息
        view.setDrawingCacheEnabled(true);
        // The crop starts below the status bar, a 55dp title bar and the map, so its height equals
        // bottomHeight; with height 1920, status bar 60, title 165 and bottomHeight 400, mapHeight
        // is 1295 and rows 1520 to 1919 are kept. If bottomHeight is still 0 the crop height is 0
        // and Bitmap.createBitmap throws.
        int mapHeight = heights - statusBarHeights - dip2px(55.0f) - bottomHeight;
        // 去掉标题栏
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, dip2px(55.0f) +statusBarHeights + mapHeight,widths, heights - statusBarHeights - dip2px(55.0f) - mapHeight);
        // The cached bitmap is released once the crop has been copied out of it.
        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * Converts dp to pixels with rounding: 55dp at density 3 gives 55 * 3 + 0.5 = 165.5, truncated
     * to 165.
     */
    private int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 选择支付方式时的接口回调
     * 1 支付宝
     * 2 微信
     * */
    @Override
    public void payItemCallBack(int index) {
        // Index 1 starts the Alipay flow and index 2 the WeChat flow; any other index does
        // nothing.
        if (index == 1){
            requestZhiFuBaoOrderInformation();
        }else if (index == 2){
            requestWeiXinOrderInformation();
        }
    }

    /**
     * Written by the order-info response on the main thread and read by payRunnable on its worker
     * thread.
     */
    private String orderInfo = null;

    /**
     * First step of the Alipay flow: asks the server for the signed order string with requestType
     * "40003" and payType "3".
     */
    private void requestZhiFuBaoOrderInformation() {
        RequestDialog.show(this);
        Retrofit retrofit =new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/bikeapp/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create()).build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40003");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "3");
        // Only code 200 continues to payment; other codes go to CommonUtils.onFailure, and 40001
        // also logs the server's error text.
        retrofit.create(MapService.class).getZhiFuBaoOrderInformation(map)
                .enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripDetailActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG,"---->jsonString="+response.body().toString());
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        orderInfo = retJson.getString("data");
                        // PayTask.payV2 blocks while the Alipay screen is open, so it runs on a
                        // new thread instead of this main-thread callback.
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        CommonUtils.onFailure(TripDetailActivity.this, code, TAG);
                        if (code == 40001){
                            Log.i(TAG,"-------pay-error------>"+retJson.getString("error"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripDetailActivity.this);
                CommonUtils.serviceError(TripDetailActivity.this, t);
            }
        });
    }

    /**
     * Runs PayTask.payV2 with the stored order string and sends its result map to myHandler;
     * nothing happens if orderInfo is null.
     */
    private Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            if (orderInfo != null) {
                PayTask alipay = new PayTask(TripDetailActivity.this);
                // The true argument asks PayTask to show its loading view while it works.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // The result is handed back as a Message because this Runnable runs off the main
                // thread and the next step starts dialogs and network calls.
                Message msg = myHandler.obtainMessage();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                msg.sendToTarget();
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * main thread's looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler(){
        // Unpacks the result map from payRunnable; only resultStatus "9000" sends the payment
        // result to the server, and any other status is only logged.
        public void handleMessage(Message msg){
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    Log.i(TAG,"====支付宝返回支付结果信息===="+result.toString());
                    String status = result.get("resultStatus");
                    Log.i(TAG,"====支付状态====status="+status);
                    if ("9000".equals(status)) {
                        Log.i(TAG,"][][][][][][][][][][][" + result.get("result"));
                        requestZhiFuBaoResult(result.get("result"));
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the Alipay result string to the server as requestType "40005" so it can confirm the
     * payment.
     */
    private void requestZhiFuBaoResult(String result) {
        RequestDialog.show(this);
        // ScalarsConverterFactory makes the body a plain String, which is compared with "success"
        // and "failure" below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/bikeapp/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40005");
        map.put("token", sp.getString("token", "null"));
        map.put("result", result);
        retrofit.create(MapService.class).getZhiFuBaoPayResult(map)
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        RequestDialog.dismiss(TripDetailActivity.this);
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        String result = response.body();
                        Log.i(TAG,"------支付宝支付结果：result = "+result);
                        // "success" broadcasts "trip_list_update_data" and closes the screen;
                        // "failure" or any other text only logs.
                        if ("success".equals(result)){
                            Log.i(TAG, "------支付宝支付成功");
                            Intent intent = new Intent();
                            intent.setAction("trip_list_update_data");
                            sendBroadcast(intent);
                            finish();
                        }else if ("failure".equals(result)){
                            Log.i(TAG,"------支付宝支付失败！！");
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        RequestDialog.dismiss(TripDetailActivity.this);
                        CommonUtils.serviceError(TripDetailActivity.this, t);
                    }
                });
    }

    /**
     * Second payment path: requests the WeChat order with requestType "40003" and payType "2" and
     * reads the reply as an XML string.
     */
    private void requestWeiXinOrderInformation() {
        RequestDialog.show(this);
        // Scalars converter, because the order reply is XML parsed by hand below and not JSON.
        Retrofit retrofit =new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/bikeapp/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create()).build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40003");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "2");
        retrofit.create(MapService.class).getWeiXinOrderInformation(map)
                .enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        RequestDialog.dismiss(TripDetailActivity.this);
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.i(TAG,"---->xml="+response.body());
                        try {
                            // Walks the XML with a pull parser, storing the text of each
                            // recognised tag through WeiXinBean.getInstance(), then builds a
                            // PayReq from those stored values.
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            XmlPullParser pullParser = factory.newPullParser();
                            pullParser.setInput(new StringReader(response.body()));
                            int eventType = pullParser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                // Read before the switch; the name is null for text events, so
                                // only tag events can match.
                                String nodeName = pullParser.getName();
                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        // nextText reads the element's text and moves the parser
                                        // to its END_TAG, which the next() at the bottom of the
                                        // loop then steps past.
                                        if ("appid".equals(nodeName)) {
                                            WeiXinBean.getInstance().setAppid(pullParser.nextText());
                                        }
                                        if ("noncestr".equals(nodeName)) {
                                            WeiXinBean.getInstance().setNoncestr(pullParser.nextText());
                                        }
                                        if ("package".equals(nodeName)) {
                                            WeiXinBean.getInstance().setPackageValue(pullParser.nextText());
                                        }
                                        if ("partnerid".equals(nodeName)) {
                                            WeiXinBean.getInstance().setPartnerid(pullParser.nextText());
                                        }
                                        if ("prepayid".equals(nodeName)) {
                                            WeiXinBean.getInstance().setPrepayid(pullParser.nextText());
                                        }
                                        if ("timestamp".equals(nodeName)) {
                                            WeiXinBean.getInstance().setTimestamp(pullParser.nextText());
                                        }
                                        if ("tradeNo".equals(nodeName)) {
                                            WeiXinBean.getInstance().setTradeNo(pullParser.nextText());
                                        }
                                        if ("sign".equals(nodeName)) {
                                            WeiXinBean.getInstance().setSign(pullParser.nextText());
                                        }
                                        break;
                                    // The closing xml tag only logs the stored values; building
                                    // the PayReq happens after the loop ends.
                                    case XmlPullParser.END_TAG:
                                        if ("xml".equals(nodeName)) {
                                            Log.i("=======appid=======", WeiXinBean.getInstance().getAppid());
                                            Log.i("=======noncestr=======", WeiXinBean.getInstance().getNoncestr());
                                            Log.i("=====packageValue=====", WeiXinBean.getInstance().getPackageValue());
                                            Log.i("=======partnerid=======", WeiXinBean.getInstance().getPartnerid());
                                            Log.i("=======prepayid=======", WeiXinBean.getInstance().getPrepayid());
                                            Log.i("=======timestamp=======", WeiXinBean.getInstance().getTimestamp());
                                            Log.i("=======tradeNo=======", WeiXinBean.getInstance().getTradeNo());
                                            Log.i("=======sign=======", WeiXinBean.getInstance().getSign());
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                eventType = pullParser.next();
                            }
                            // Fields are read back from WeiXinBean, so a tag missing from this
                            // reply leaves whatever value that object already holds.
                            PayReq request = new PayReq();
                            request.appId = WeiXinBean.getInstance().getAppid();
                            request.partnerId = WeiXinBean.getInstance().getPartnerid();
                            request.prepayId= WeiXinBean.getInstance().getPrepayid();
                            request.packageValue = WeiXinBean.getInstance().getPackageValue();
                            request.nonceStr= WeiXinBean.getInstance().getNoncestr();
                            request.timeStamp= WeiXinBean.getInstance().getTimestamp();
                            request.sign= WeiXinBean.getInstance().getSign();
                            // Hands the request to WeChat through the API object held by
                            // WelcomeActivity; success is reported later by the
                            // "wei_xin_run_pay_success" broadcast handled in BikePayBroad, not
                            // here.
                            WelcomeActivity.api.sendReq(request);

                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        RequestDialog.dismiss(TripDetailActivity.this);
                        CommonUtils.serviceError(TripDetailActivity.this, t);
                    }
                });
    }

    private MapView mapView = null;// 地图组件
    private AMapLocationClient mlocationClient;//定位器
    private AMapLocationClientOption mLocationOption;//定位参数
    private LocationSource.OnLocationChangedListener myListener;//定位源监听
    private AMap aMap;
    private UiSettings uiSettings;
    /**
     * Last fix from onLocationChanged, or 0.0 before any fix arrives.
     */
    protected double curLat = 0.0;
    protected double curLng = 0.0;
    /**
     * Wires up the map view and registers for the map-loaded event; onMapLoaded then installs the
     * location source and starts the route search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取地图控件
        mapView = (MapView) findViewById(R.id.mapview);
        //创建地图
        mapView.onCreate(savedInstanceState);
        // aMap is null on a fresh instance, so the map is taken from the view and the load
        // listener set exactly once here.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        }
    }

    /**
     * Releases the pay receiver registered in init, the map view and the location client if
     * activate created one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bikePayBroad);
        mapView.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * The MapView lifecycle calls here and in onPause and onSaveInstanceState forward the activity
     * lifecycle that MapView needs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    //实现定位源激活
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Called by the map after setMyLocationEnabled(true) in onMapLoaded; the listener is kept
        // so onLocationChanged can tell the source is active.
        myListener = onLocationChangedListener;
        // The client is built only when none exists, so a second activate does not start a second
        // client.
        if (mlocationClient == null) {
            //初始化定位及参数
            mlocationClient = new AMapLocationClient(this);
            // Single-fix, high-accuracy mode with address lookup; the 3000 ms interval is set as
            // well.
            mLocationOption = new AMapLocationClientOption();
            //设置定位源监听
            mlocationClient.setLocationListener(this);
            // 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(3000);
            //只定位一次
            mLocationOption.setOnceLocation(true);
            //开启ADDRESS地址信息
            mLocationOption.setNeedAddress(true);
            mlocationClient.setLocationOption(mLocationOption);
            //开始定位
            mlocationClient.startLocation();
        }
    }

    //实现定位源停止
    @Override
    public void deactivate() {
        // Stops and destroys the client and clears the reference, so the next activate builds a
        // fresh one.
        myListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are ignored once deactivate has cleared myListener; a non-zero error code only
        // logs the code and message.
        if (myListener != null && aMapLocation != null) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                curLat = aMapLocation.getLatitude();
                curLng = aMapLocation.getLongitude();
                Log.i(TAG, "onLocationChanged: 移动到中心位置");
                // The camera is moved to the user's position and then straight to the trip start
                // at zoom 17, so the view ends on the start point.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(curLat, curLng), 17));
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng)), 17));
                // Each successful fix adds another start marker; with single-fix mode that is
                // normally one.
                aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_start))
                        .position(new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLng))));
                Log.i(TAG, "onLocationChanged: lat=" +curLat);
                Log.i(TAG, "onLocationChanged: lng=" + curLng);
            } else {
                //记录错误码和错误信息
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                Log.e(TAG, "locationError:" + errText);
            }
        }
    }

    /**
     * Runs once the map has loaded, so everything that needs the map waits for this point:
     * location display, UI settings, the route overlay and the route search.
     */
    @Override
    public void onMapLoaded() {
        Log.i(TAG, "onMapReady: map 加载完成");
        //设置定位源
        aMap.setLocationSource(this);
        //设置位置显示
        aMap.setMyLocationEnabled(true);
        // LOCATION_TYPE_LOCATE shows the user's position and moves the camera to it.
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        //获取UiSettings对象
        uiSettings = aMap.getUiSettings();
        //设置地图控件显示
        uiSettings.setZoomControlsEnabled(false);// 隐藏地图缩放按钮
        // The overlay must exist before the search starts, because onWalkRouteSearched uses it.
        overlay = new WalkRouteOverlay(aMap);
        // The route always runs from the trip start to the trip end, so both coordinate strings
        // must parse as numbers.
        searchRouteResult(new LatLng(Double.parseDouble(endLat), Double.parseDouble(endLng)));
    }

    /**
     * Starts an asynchronous walking route search from the stored start to the given point; the
     * result arrives in onWalkRouteSearched.
     */
    protected void searchRouteResult(LatLng position) {
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        LatLonPoint startPoint = new LatLonPoint(Double.parseDouble(startLat), Double.parseDouble(startLng));
        LatLonPoint endPoint = new LatLonPoint(position.latitude, position.longitude);
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        // WalkDefault is the only mode requested, so the bus, drive and ride callbacks below
        // receive nothing from this class and stay empty.
        RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
        routeSearch.calculateWalkRouteAsyn(query);
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    /**
     * Only code 1000 with at least one path draws a route; other codes are logged, and an empty
     * result draws nothing.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        if (errorCode == 1000){
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                Log.i(TAG, "onWalkRouteSearched: paths size="+result.getPaths().size());
                // Only the first path is drawn.
                WalkPath walkPath = result.getPaths().get(0);
                overlay.setWalkPath(walkPath);
                overlay.setStartAndEndPoint(result.getStartPos(), result.getTargetPos());
                // Removing before adding keeps a repeated result from leaving an older route line
                // on the map.
                overlay.removeFromMap();
                overlay.addToMap();
                // Fits the camera to the route, which can replace the start-point view set in
                // onLocationChanged.
                overlay.zoomToSpan();
                // The end marker is placed at the trip's recorded end coordinates, not at the
                // route's target position.
                aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_end))
                        .position(new LatLng(Double.parseDouble(endLat), Double.parseDouble(endLng))));
            }
        }else {
            Log.i(TAG, "onWalkRouteSearched: 路径规划失败~！");
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    /**
     * Finishes the WeChat payment flow: on the success action it tells the trip list to refresh
     * and closes this screen.
     */
    private class BikePayBroad extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("wei_xin_run_pay_success".equals(intent.getAction())) {
                // The received Intent is reused with its action changed, so any extras it carried
                // go out with the "trip_list_update_data" broadcast.
                intent.setAction("trip_list_update_data");
                sendBroadcast(intent);
                // Closing here matches the Alipay success path in requestZhiFuBaoResult.
                finish();
            }
        }
    }
}
