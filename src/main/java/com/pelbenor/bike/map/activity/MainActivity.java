/*
 * Drives the home map screen of a bike-sharing app. On every start it asks the server for the
 * user's current trip state, then shows one of four bottom panels in place of the default bottom
 * layer: route to a chosen bike, read-packet bike, reservation countdown or ride in progress. A
 * single Handler runs two self-rescheduling loops, a one-second reservation countdown and a
 * five-second location upload while riding, and onStop cancels both. Broadcasts and the route and
 * geocode callbacks overridden from MapActivity lead to nearby-bike fetches that refill the
 * cluster manager. The bikeState field and several SharedPreferences keys carry trip data between
 * these callbacks and across restarts.
 */
package com.pelbenor.bike.map.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.CaptureActivity;
import com.pelbenor.bike.activity.MyApplication;
import com.pelbenor.bike.login.activity.LoginActivity;
import com.pelbenor.bike.map.bean.AdvertisementBean;
import com.pelbenor.bike.map.bean.ApkUpdateBean;
import com.pelbenor.bike.map.bean.EndBike;
import com.pelbenor.bike.map.bean.FinishBikeState;
import com.pelbenor.bike.map.bean.NearbyBike;
import com.pelbenor.bike.map.bean.OrderBikeState;
import com.pelbenor.bike.map.bean.RunBikeState;
import com.pelbenor.bike.map.bean.StartBike;
import com.pelbenor.bike.map.service.MapService;
import com.pelbenor.bike.model.MyItem;
import com.pelbenor.bike.net.BaseBean;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.activity.AccountActivity;
import com.pelbenor.bike.personal.activity.MyRedPacketActivity;
import com.pelbenor.bike.personal.activity.UserGuideActivity;
import com.pelbenor.bike.personal.activity.UserGuideSubmitThreeActivity;
import com.pelbenor.bike.personal.activity.UserGuideWebActivity;
import com.pelbenor.bike.utils.AdvertisementDialog;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.CustomDialog;
import com.pelbenor.bike.map.service.UpdateApkService;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitCallBack;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * @description 首页
 */

public class MainActivity extends MapActivity implements View.OnClickListener, AdvertisementDialog.ImageClick{

    /**
     * Message codes for the handler below: 2 drives the one-second reservation countdown and 1
     * drives the five-second location upload during a ride. They are only compared against
     * msg.what and have nothing to do with the permission request codes used further down.
     */
    public static final int HANDLER_RESERVATION_DOWN_TIME = 2;
    public static final int HANDLER_UPLOAD_LOCATION = 1;
    private static final String TAG = "----" + MainActivity.class.getSimpleName() + "----";
    //尾部显示文字
    private TextView main_warning_text;
    //简略描述和描述图的层
    private LinearLayout main_botm_btn_click_layout;

    /**
     * Preferences file "save_name", used by every request here. It holds the token (read with
     * "null" as default), the tapped bike's latitude and longitude, its reverse-geocoded address
     * and the number of the unlocked bike.
     */
    private SharedPreferences sp;

    //路线信息的布局
    private LinearLayout llRouteInfo;
    //预约信息的布局
    private LinearLayout llReservationInfo;
    //阅读红包信息的布局
    private LinearLayout llReadPackageInfo;
    //骑行信息的布局
    private LinearLayout llBikeUse;
    private TextView txRouteTime,txRouteDistance,txRouteId,txRouteAddress,minuteText,priceText,distanceUnit;
    private Button btnReserve;
    private TextView txReserveNumber,downTime,address,endAddress;
    //阅读红包布局控件
    private TextView readpackageAddress;
    private TextView readpackageDistance;
    private TextView readpackageTime;
    private TextView readpackageMinuteText;
    private TextView readpackageDescription;
    private TextView readpackagePriceText;
    private TextView readpackageUnitText;
    private Button btnReadpackage;
    private TextView useDistance,useTime,useAmount,useNum,useCost,useUnit;

    private MyApplication myApplication;
    //定义中心区域的图片
    private ImageView mapCenterImage;
    private AdvertisementBean advertisementBean;
    private String title,newsId;
    /**
     * Set by the unlocking broadcast after it has already started the upload loop, so the next
     * areRiding call skips starting a second chain; areRiding clears it again.
     */
    private boolean callUnlocking;
    /**
     * Id of the last normal, non read-packet bike tapped on the map. setReserve sends it, so it
     * stays null until such a tap has happened.
     */
    private String bikeId;
    //保存现在单车的行程状态
    private int bikeState=0;
    //地图移动后中心的位置经纬度
    private double currentLat=0,currentLng=0;
    //下载的apk地址
    private String apkUrl=null;
    /**
     * Filled by DownLoadImage on its background thread and handed to the advertisement dialog from
     * onPostExecute once the download returns "complete".
     */
    private Bitmap imageBitmap=null;
    /**
     * Kept so onDestroy can unregister the same receiver instance that registerBroad registered.
     */
    private MyBroadCast myBroadCast;
    /**
     * Lets onResume center the map only on the first resume; later resumes keep whatever position
     * the user has moved the map to.
     */
    private boolean firstInit = true;
    /**
     * Seconds left on the reservation countdown. 900 is only a starting value, because
     * startDownTime overwrites it before any tick is posted.
     */
    private int reservationSecond=900;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is registered with CommonUtils here and removed again in onDestroy; the
        // views and the receiver are wired up afterwards, before onStart sends its first request.
        super.onCreate(savedInstanceState);
        CommonUtils.add(this);
        initView();
    }

    /**
     * Back is consumed only while the route panel is visible. It then closes every panel, restores
     * the default bottom layer and removes the drawn walking route. In every other state the key
     * falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b ;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (llRouteInfo.getVisibility()==View.VISIBLE){
                llRouteInfo.setVisibility(View.GONE);
                llReservationInfo.setVisibility(View.GONE);
                llBikeUse.setVisibility(View.GONE);
                llReadPackageInfo.setVisibility(View.GONE);

                main_botm_btn_click_layout.setVisibility(View.VISIBLE);
                mapCenterImage.setVisibility(View.VISIBLE);
                main_warning_text.setVisibility(View.VISIBLE);
                overlay.removeFromMap();
                b = true;
            }else {
                b = super.onKeyDown(keyCode, event);
            }
        }else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * Looks up the four bottom panels and the default bottom layer, registers the receiver and
     * points every clickable view at onClick. Network callbacks write to these views later, so
     * this has to run in onCreate, before onStart makes any request.
     */
    private void initView(){
        myApplication = (MyApplication) getApplication();
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        //路线信息布局
        routeInfoLayout();
        //预约信息布局
        reservationInfoLayout();
        //骑行信息布局
        initBikeUseLayout();
        //初始化阅读红包布局
        initReadPackageLayout();
        //注册广播
        registerBroad();
        //尾部显示文字
        main_warning_text = (TextView) findViewById(R.id.main_warning_text);
        //描述层
        main_botm_btn_click_layout = (LinearLayout) findViewById(R.id.main_btm_btn_click_layout);
        mapCenterImage = (ImageView) findViewById(R.id.map_center_image);
        findViewById(R.id.main_scan_click_layout).setOnClickListener(this);
        findViewById(R.id.img_refresh).setOnClickListener(this);
        findViewById(R.id.img_red_packet).setOnClickListener(this);
        findViewById(R.id.img_park).setOnClickListener(this);
        findViewById(R.id.img_location).setOnClickListener(this);
        findViewById(R.id.imb_menu).setOnClickListener(this);
        findViewById(R.id.img_help).setOnClickListener(this);
        findViewById(R.id.search_btn_layout).setOnClickListener(this);
    }

    private void registerBroad() {

        // The four actions handled by MyBroadCast. The receiver is unregistered only in onDestroy,
        // so it keeps receiving while the activity is stopped.
        IntentFilter broadSet = new IntentFilter();
        broadSet.addAction("unlocking_success");
        broadSet.addAction("map_init_get_bike");
        broadSet.addAction("search_result_address_click");
        broadSet.addAction("map_move_end");
        myBroadCast = new MyBroadCast();
        CommonUtils.registerReceiver(this, myBroadCast, broadSet);
    }

    /**
     * Ride-in-progress panel. Its settlement link opens UserGuideSubmitThreeActivity, and
     * areRiding and updateBikeWay fill its text views.
     */
    private void initBikeUseLayout() {
        llBikeUse = (LinearLayout) findViewById(R.id.ll_bike_use);
        llBikeUse.findViewById(R.id.no_expense_settlement).setOnClickListener(this);
        useDistance = (TextView) llBikeUse.findViewById(R.id.tx_use_bike_distance);
        useTime = (TextView) llBikeUse.findViewById(R.id.tx_use_bike_time);
        useAmount = (TextView) llBikeUse.findViewById(R.id.tx_use_amount);
        useNum = (TextView) llBikeUse.findViewById(R.id.tx_use_bike_num);
        useCost = (TextView) llBikeUse.findViewById(R.id.tx_use_bike_cost);
        useUnit = (TextView) llBikeUse.findViewById(R.id.tx_use_bike_distance_unit);
    }

    /**
     * Panel for a normal bike picked on the map. onClusterItemClick fills the id, price and
     * per-minute text, onWalkRouteSearched fills the distance and time, and onRegeocodeSearched
     * fills the address.
     */
    private void routeInfoLayout() {
        llRouteInfo = (LinearLayout) findViewById(R.id.ll_route_info);
        txRouteTime = (TextView) llRouteInfo.findViewById(R.id.tx_route_time);
        txRouteDistance = (TextView) llRouteInfo.findViewById(R.id.tx_route_distance);
        minuteText = (TextView) llRouteInfo.findViewById(R.id.tx_reservation_info);
        txRouteId = (TextView) llRouteInfo.findViewById(R.id.tx_route_id);
        btnReserve = (Button) llRouteInfo.findViewById(R.id.btn_reservation_confirm);
        txRouteAddress = (TextView) llRouteInfo.findViewById(R.id.tx_route_address);
        priceText = (TextView) llRouteInfo.findViewById(R.id.price_text);
        distanceUnit = (TextView) llRouteInfo.findViewById(R.id.tx_distance_unit);
        btnReserve.setOnClickListener(this);
    }

    /**
     * Reservation panel. Both of its address fields get the same saved address, and downTime shows
     * the countdown text written by setDownTime.
     */
    private void reservationInfoLayout(){
        llReservationInfo = (LinearLayout) findViewById(R.id.ll_reservation_info);
        llReservationInfo.findViewById(R.id.btn_cancel_reservation).setOnClickListener(this);
        address = (TextView) llReservationInfo.findViewById(R.id.bike_subscribe_address);
        endAddress = (TextView) llReservationInfo.findViewById(R.id.end_address);
        txReserveNumber = (TextView) llReservationInfo.findViewById(R.id.tx_bike_id);
        downTime = (TextView) llReservationInfo.findViewById(R.id.tx_reservation_down_time);
    }

    /**
     * Panel for a read-packet bike. It mirrors the distance, time and address fields of the route
     * panel, and its button opens the red-envelope guide page.
     */
    private void initReadPackageLayout() {
        llReadPackageInfo = (LinearLayout) findViewById(R.id.readpackage_info);
        readpackageAddress = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_address);
        readpackageDistance = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_route_distance);
        readpackageTime = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_route_time);
        readpackageMinuteText = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_reservation_info);
        readpackageDescription = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_description);
        readpackagePriceText = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_price_text);
        readpackageUnitText = (TextView) llReadPackageInfo.findViewById(R.id.readpackage_unit_text);
        btnReadpackage = (Button) llReadPackageInfo.findViewById(R.id.btn_readpackage);
        btnReadpackage.setOnClickListener(this);
    }

    private void setDownTime(int reservationSecond) {
        // Formats as minutes:seconds without zero padding, so 845 gives "14:5" and 60 gives "1:0".
        String showTime = String.format("%s:%s", reservationSecond / 60, reservationSecond % 60);
        downTime.setText(showTime);
    }

    /**
     * Stores the total and posts the first tick one second later, so the text first changes after
     * a second: startDownTime(900) shows "14:59" on the first tick. Until then downTime keeps
     * whatever text it had.
     */
    private void startDownTime(int second) {
        reservationSecond = second;
        Log.i(TAG, "startDownTime: 开始倒计时");
        handler.sendEmptyMessageDelayed(HANDLER_RESERVATION_DOWN_TIME,1000);
    }

    /**
     * Removing the pending tick ends the countdown, because each tick only schedules the next one
     * itself.
     */
    private void stopDownTime(){
        //取消任务
        handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so messages are handled there and may update views. Each case reschedules itself.
     * The loops stop only through removeMessages (onStop, stopDownTime, ride end) or, for the
     * countdown, when it reaches zero.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_UPLOAD_LOCATION:
                    updateBikeWay();
                    // The next upload is scheduled right after the request is enqueued, not after
                    // its response, so uploads start every five seconds however long each call
                    // takes.
                    handler.sendEmptyMessageDelayed(HANDLER_UPLOAD_LOCATION,5000);
                    break;
                case HANDLER_RESERVATION_DOWN_TIME:
                    // Decrement first, then test. Starting from 2, the first tick shows "0:1" and
                    // the second reaches 0 and calls setUnReserve, which cancels the reservation
                    // on the server and hides the panel if the server answers data "1".
                    reservationSecond--;
                    if (reservationSecond>0){
                        setDownTime(reservationSecond);
                        handler.sendEmptyMessageDelayed(HANDLER_RESERVATION_DOWN_TIME,1000);
                    }else {
                        setUnReserve();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
        super.onWalkRouteSearched(walkRouteResult, errorCode);
        if (errorCode == 1000) {
            if (walkRouteResult != null) {
                if (walkRouteResult.getPaths()!=null && walkRouteResult.getPaths().size()>0) {
                    Log.i(TAG, "onWalkRouteSearched: paths size="+walkRouteResult.getPaths().size());
                    WalkPath walkPath = walkRouteResult.getPaths().get(0);
                    float distance = walkPath.getDistance();
                    // Distances above 1000 metres are shown in kilometres: 1534 becomes 1.534
                    // before CommonUtils.DoubleRetainOne formats it. Exactly 1000 stays in metres.
                    // The String round trip only widens the float to a double.
                    if (distance > 1000) {
                        distance = distance / 1000;
                        String dis = String.valueOf(distance);
                        txRouteDistance.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(dis)));
                        readpackageDistance.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(dis)));
                        distanceUnit.setText(getResources().getString(R.string.kilometer));
                        readpackageUnitText.setText(getResources().getString(R.string.kilometer));
                    } else {
                        String dis = String.valueOf(distance);
                        txRouteDistance.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(dis)));
                        readpackageDistance.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(dis)));
                        distanceUnit.setText(getResources().getString(R.string.meter));
                        readpackageUnitText.setText(getResources().getString(R.string.meter));
                    }
                    // Duration is in seconds and is integer-divided into whole minutes, so 359 s
                    // shows "5".
                    long duration = walkPath.getDuration();
                    String time = String.format("%s",duration / 60);
                    txRouteTime.setText(time);
                    readpackageTime.setText(time);
                    // The overlay is loaded with the new path and endpoints, the old drawing is
                    // removed, and then the new one is added and the camera fitted to it.
                    overlay.setWalkPath(walkPath);
                    overlay.setStartAndEndPoint(walkRouteResult.getStartPos(),walkRouteResult.getTargetPos());
                    overlay.removeFromMap();
                    overlay.addToMap();
                    overlay.zoomToSpan();
                }
            }
        } else {
            Log.i(TAG, "onWalkRouteSearched: 路径规划失败~！");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isLogin()){
            getBikeUseInfo();
        }
    }

    //获取进入主页需要的信息
    private void getBikeUseInfo(){
        // Builds a one-off Retrofit client with the JSON converter. Request type 30006 carries the
        // stored token and the app version code, and the response drives the trip state, the
        // optional advertisement and the optional new-version prompt.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("requestType", "30006");
        paramsMap.put("token", sp.getString("token", "null"));
        paramsMap.put("versionCode", CommonUtils.getVersionCode(this));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        MapService mapService = retrofit.create(MapService.class);
        Call<JSONObject> call = mapService.getBikeUseInfo(paramsMap);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // A missing body is wrapped in an HttpException and handed to onFailure, so it
                // takes the same error path as a transport failure.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject jsonObject = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    // Code 200 with a "type" selects the trip state: 1 reservation, 2 riding, 3
                    // ride finished; any other type leaves the screen as it is. Code 200 without
                    // "type", and code 202, reset to the default layout. Codes 101 and 102 open
                    // the login screen, and other codes change nothing here.
                    if (code == 200) {
                        if (jsonObject.has("type")){
                            JSONObject json = jsonObject.getJSONObject("data");
                            int type = jsonObject.getInt("type");
                            Log.i(TAG, "---->type=" + type);
                            if (1 == type){
                                makeAnAppointment(gson, json);
                            } else if (2 == type){
                                areRiding(gson,json);
                            }else if (3 == type){
                                ridingEnd(gson,json);
                            }
                        }else {
                            normalSate(code);
                        }
                    } else if (code == 101){
                        Log.i(TAG, "---code=" + code + "-----token错误");
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    } else if (code == 102){
                        Log.i(TAG, "---code=" + code + "-----token过期");
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    } else if (code == 202){
                        normalSate(code);
                    }

                    // The advertisement and version data are read whatever the code was. A
                    // JSONException earlier in the block, such as a "type" present without "data",
                    // skips them.
                    if (jsonObject.has("newsVo")){
                        JSONObject news = jsonObject.getJSONObject("newsVo");
                        advertisementClick(gson, news);
                    }
                    if (jsonObject.has("topVersion")){
                        JSONObject version = jsonObject.getJSONObject("topVersion");
                        NewVersion(gson, version);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(MainActivity.this,t);
            }
        });
    }

    private void NewVersion(Gson gson, JSONObject version) {
        // Runs only while the application's update flag is set, and clears the flag afterwards
        // even when no URL came back. The prompt therefore appears at most once until something
        // sets the flag again.
        if (myApplication.isUpdateVersions()) {
            ApkUpdateBean apkUpdateBean = gson.fromJson(version.toString(), ApkUpdateBean.class);
            apkUrl = apkUpdateBean.getUrl();
            // Turns literal backslash-n pairs in the server text into real line breaks for the
            // dialog message.
            String content = apkUpdateBean.getContent().replace("\\n","\n");
            if (apkUrl != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getResources().getString(R.string.version_update));
                builder.setMessage(content);
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without storage write permission the download waits for
                        // onRequestPermissionsResult with request code 5, which starts
                        // UpdateApkService with the same apkUrl field.
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                        } else {
                            Intent intent = new Intent(MainActivity.this,UpdateApkService.class);
                            intent.putExtra("apkUrl",apkUrl);
                            startService(intent);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            myApplication.setUpdateVersions(false);
        }
    }

    private void advertisementClick(Gson gson, JSONObject news){

        // Downloads the image when its id differs from the id stored under "sp_advertisement_id",
        // or when the application's show flag is still set, and then clears that flag. A null
        // image path skips both the download and the flag reset.
        advertisementBean = gson.fromJson(news.toString(), AdvertisementBean.class);
        Log.i(TAG, "=-=-=-=advertisementBean = " + advertisementBean.toString());
        title = advertisementBean.getTitle();
        newsId = advertisementBean.getId();
        String imageUrl = advertisementBean.getImageVo().getPath();
        Log.i(TAG, "=======imageUrl=======" + imageUrl);
        if (imageUrl != null){
            if (!newsId.equals(sp.getString("sp_advertisement_id","null"))){
                new DownLoadImage().execute(imageUrl);
            }else if (myApplication.isShowAdvertisement()){
                new DownLoadImage().execute(imageUrl);
            }
            myApplication.setShowAdvertisement(false);
        }
    }

    private void popupDialog(){
        // Passes the parsed advertisement, the downloaded bitmap, this activity as the
        // AdvertisementDialog.ImageClick implementation, and the preferences to
        // AdvertisementDialog.
        AdvertisementDialog advertisementDialog = new AdvertisementDialog(MainActivity.this,advertisementBean,imageBitmap,MainActivity.this,sp);
    }

    @Override
    public void imageClick(View view){
        Intent intent = new Intent(MainActivity.this, UserGuideWebActivity.class);
        intent.putExtra("newsId",newsId);
        intent.putExtra("type",100);
        intent.putExtra("title",title);
        startActivity(intent);
    }

    //正常 。。没有任何数据
    private void normalSate(int code) {
        // State 0 means no active trip, so a later map_init_get_bike broadcast only reloads bikes.
        // Every panel is hidden and the default bottom layer comes back.
        bikeState = 0;
        Log.i(TAG, "---code=" + code + "-----数据不存在");
        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.GONE);
        llReadPackageInfo.setVisibility(View.GONE);

        main_botm_btn_click_layout.setVisibility(View.VISIBLE);
        mapCenterImage.setVisibility(View.VISIBLE);
        main_warning_text.setVisibility(View.VISIBLE);
    }

    //骑行完成，跳转行程详情界面
    private void ridingEnd(Gson gson, JSONObject json) {
        // State 3 hands the finished trip to TripDetailActivity with type 1 and a
        // "finishBikeState" extra; updateBikeWay uses type 2 with an "endBike" extra for a ride
        // that ends during polling. The screen then returns to the default layer and setCenter is
        // called.
        bikeState = 3;
        FinishBikeState finishBikeState = gson.fromJson(json.toString(), FinishBikeState.class);
        Log.i(TAG, "=====骑行完成跳转界面=====" + finishBikeState.toString());
        Intent intent = new Intent(MainActivity.this,TripDetailActivity.class);
        intent.putExtra("type",1);
        intent.putExtra("finishBikeState",finishBikeState);
        startActivity(intent);

        llRouteInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.GONE);
        llReadPackageInfo.setVisibility(View.GONE);

        main_botm_btn_click_layout.setVisibility(View.VISIBLE);
        mapCenterImage.setVisibility(View.VISIBLE);
        main_warning_text.setVisibility(View.VISIBLE);

        setCenter();
    }

    //骑行中
    private void areRiding(Gson gson, JSONObject json) {
        // State 2. Distance arrives as a string in metres and follows the same over-1000 kilometre
        // rule as the route panel. Calorie is parsed and formatted the same way, while the
        // duration is shown as received.
        bikeState = 2;
        RunBikeState runBikeState = gson.fromJson(json.toString(),RunBikeState.class);
        Log.i(TAG, "=====骑行中=====" + runBikeState.toString());
        double distance = Double.parseDouble(runBikeState.getDistance());
        if (distance > 1000){
            distance  = distance/1000;
            useDistance.setText(CommonUtils.DoubleRetainOne(distance));
            useUnit.setText(getResources().getString(R.string.kilometer));
        }else {
            useDistance.setText(CommonUtils.DoubleRetainOne(distance));
            useUnit.setText(getResources().getString(R.string.meter));
        }
        useTime.setText(runBikeState.getDuration());
        double calorie = Double.parseDouble(runBikeState.getCalorie());
        useAmount.setText(CommonUtils.DoubleRetainOne(calorie));
        useNum.setText(getResources().getString(R.string.bike_number) + runBikeState.getBikeVo().getNumber());
        useCost.setText(getResources().getString(R.string.estimated_cost) + runBikeState.getBikeVo().getPrice() + getResources().getString(R.string.unit));

        llRouteInfo.setVisibility(View.GONE);
        llReadPackageInfo.setVisibility(View.GONE);
        llReservationInfo.setVisibility(View.GONE);
        llBikeUse.setVisibility(View.VISIBLE);

        main_botm_btn_click_layout.setVisibility(View.GONE);
        mapCenterImage.setVisibility(View.GONE);
        main_warning_text.setVisibility(View.GONE);

        // Map work waits for a known position. While the inherited curLat and curLng are both
        // zero, clusters and route stay and no upload starts; for bikeState 2 the
        // map_init_get_bike broadcast starts the upload later.
        if (!(0==curLat && 0==curLng)){

            if (mClusterManager != null) {
                Log.i("-=-=-=-=-=-=-=-=-=-=", "初始化界面清理了单车图标。。。。。");
                mClusterManager.clearItems();
                mClusterManager.cluster();
            }
            overlay.removeFromMap();
            setCenter();
            // Handler.sendEmptyMessage does not merge duplicates. If the unlocking broadcast has
            // already started the upload loop, a second chain would double the uploads, so the
            // flag skips one start and is then cleared.
            if (!callUnlocking){
                Log.i(";;;;;;;;;;;;;;", "初始化调用了");
                handler.sendEmptyMessage(HANDLER_UPLOAD_LOCATION);
            }
            callUnlocking = false;
            Log.i("-------------","每次初始化界面调用了骑行状态");
        }
    }

    //预约中
    private void makeAnAppointment(Gson gson, JSONObject json) {
        // State 1. out_date is read as seconds and compared with the clock in milliseconds; a
        // negative difference means the reservation is still running. Example: an out_date 600 s
        // ahead of now gives endTime -600000 and a 600-second countdown. A past out_date only
        // shows the default layer and does not contact the server.
        bikeState = 1;
        OrderBikeState orderBikeState = gson.fromJson(json.toString(), OrderBikeState.class);
        Log.i(TAG, "=====预约中=====" + orderBikeState.toString());
        long currentTime = System.currentTimeMillis();
        long endTime = (currentTime-Long.valueOf(orderBikeState.getOut_date())*1000);
        Log.i(">>>>>>>>>time<<<<<<<<<", "currentTime="+System.currentTimeMillis()+"endTime="+endTime);
        if (endTime < 0){
            txReserveNumber.setText(getResources().getString(R.string.bike_number) + orderBikeState.getBikeVo().getNumber());
            // Both address fields use the address that onRegeocodeSearched saved for the last
            // geocoded bike.
            address.setText(sp.getString("address","null"));
            endAddress.setText(sp.getString("address","null"));
            llRouteInfo.setVisibility(View.GONE);
            llReadPackageInfo.setVisibility(View.GONE);
            llReservationInfo.setVisibility(View.VISIBLE);
            llBikeUse.setVisibility(View.GONE);

            main_botm_btn_click_layout.setVisibility(View.GONE);
            mapCenterImage.setVisibility(View.GONE);
            main_warning_text.setVisibility(View.GONE);
            int second = (int) (Math.abs(endTime) / 1000);
            startDownTime(second);

            // Once a current position is known, redraws the walking route to the bike position
            // that onClusterItemClick saved.
            if (!(0==curLat && 0==curLng) && sp.contains("latitude")){
                LatLng latLng = new LatLng(Double.parseDouble(sp.getString("latitude","null")),Double.parseDouble(sp.getString("longitude","null")));
                searchRouteResult(latLng);
            }
        }else {
            llRouteInfo.setVisibility(View.GONE);
            llReadPackageInfo.setVisibility(View.GONE);
            llReservationInfo.setVisibility(View.GONE);
            llBikeUse.setVisibility(View.GONE);

            main_botm_btn_click_layout.setVisibility(View.VISIBLE);
            mapCenterImage.setVisibility(View.VISIBLE);
            main_warning_text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Menu, red packet, help, scan and bike-number entry need a login and otherwise show the
        // login prompt. Search, refresh, locate, settlement help and the red-envelope guide do
        // not. Camera and location actions go through the permission helpers, whose request codes
        // pick the action that follows.
        Intent intent;
        switch (v.getId()) {
            case R.id.imb_menu:
                if (isLogin()) {
                    startActivity(new Intent(MainActivity.this, AccountActivity.class));
                }else {
                    showDialog();
                }
                break;
            case R.id.search_btn_layout:
                //搜索
                startActivity(new Intent(MainActivity.this,SearchActivity.class));
                break;
            case R.id.img_refresh:
                //刷新地图，获取自行车
                getLocationPermission(4);
                break;
            case R.id.img_red_packet:
                //红包
                if (isLogin()){
                    startActivity(new Intent(MainActivity.this, MyRedPacketActivity.class));
                }else {
                    showDialog();
                }
                break;
            case R.id.img_help:
                //帮助
                if (isLogin()){
                    startActivity(new Intent(MainActivity.this,UserGuideActivity.class));
                }else {
                    showDialog();
                }
                break;
            case R.id.img_location:
                //定位到我所在的位置
                getLocationPermission(3);
                break;
            case R.id.main_scan_click_layout:
                if (isLogin()){
                    getCameraPermission(1);
                }else {
                    showDialog();
                }
                break;
            case R.id.img_park:
                if (isLogin()){
                    getCameraPermission(2);
                }else {
                    showDialog();
                }
                break;
            case R.id.no_expense_settlement:
                startActivity(new Intent(MainActivity.this, UserGuideSubmitThreeActivity.class));
                break;
            case R.id.btn_readpackage:
                intent = new Intent(MainActivity.this,UserGuideWebActivity.class);
                intent.putExtra("type",6);
                intent.putExtra("title",getResources().getString(R.string.a_red_envelope_strategy));
                startActivity(intent);
                break;
            case R.id.btn_cancel_reservation:
                // Same call the countdown makes when it runs out; the panel only closes if the
                // server confirms.
                setUnReserve();
                break;
            case R.id.btn_reservation_confirm:
                // Reserves the bike whose id the last normal-bike tap stored in bikeId.
                setReserve();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Centers on the user only on the first resume. If location permission is missing it is
        // requested with code 3, and onRequestPermissionsResult finishes the step.
        super.onResume();
        if (firstInit){
            getLocationPermission(3);
            firstInit = false;
        }
    }

    private void getLocationPermission(int requestCode){
        // The request code doubles as the follow-up action: 3 centers the map and 4 refreshes
        // nearby bikes. With permission already granted the action runs at once; otherwise
        // onRequestPermissionsResult runs it after the grant. Any other code does nothing when
        // permission is held.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            Log.i(TAG, "getPermission: 没有定位权限");
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},requestCode);
        }else {
            if (requestCode==3) {
                setCenter();
            }else if (requestCode==4){
                mapRefresh();
            }
        }
    }

    private void getCameraPermission(int requestCode){
        // Same scheme for the camera: code 1 opens the scanner and code 2 opens manual bike-number
        // entry.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            Log.i(TAG, "getPermission: 没有照相权限");
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},requestCode);
        }else {
            if (requestCode==1) {
                startScan();
            }else if (requestCode==2){
                startInputBikeNumber();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Dispatches on the request codes set by the helpers above and by NewVersion: 1 and 2 for
        // the camera, 3 and 4 for location, 5 for storage before the update download. Only the
        // first result is read, matching the single permission each request asks for; a denial
        // shows a hint dialog.
        if (1 == requestCode) {
            //相机权限，扫码
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
                Log.i(TAG, "onRequestPermissionsResult: 请求照相权限OK");
            }else {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_permission));
            }
        } else if (2 == requestCode) {
            //相机权限，输入车牌号
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInputBikeNumber();
                Log.i(TAG, "onRequestPermissionsResult: 请求照相权限OK");
            }else {
                CommonUtils.hintDialog(this,getResources().getString(R.string.please_access_permission));
            }
        }else if (3 == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setCenter();
                Log.i(TAG, "onRequestPermissionsResult: 请求定位权限OK");
            }else {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_location_permission));
            }
        }else if (4 == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mapRefresh();
                Log.i(TAG, "onRequestPermissionsResult: 请求定位权限OK");
            }else {
                CommonUtils.hintDialog(this, getResources().getString(R.string.please_access_location_permission));
            }
        }else if (5 == requestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MainActivity.this,UpdateApkService.class);
                intent.putExtra("apkUrl",apkUrl);
                startService(intent);
                Log.i(TAG, "onRequestPermissionsResult: 请求sd卡的写权限OK");
            }else {
                CommonUtils.hintDialog(this,getString(R.string.can_not_download));
            }
        }
    }

    private void mapRefresh(){
        // Clusters and the route are cleared before the fetch. currentLat and currentLng both zero
        // means no map move or search has been reported yet, so bikes are fetched around the
        // inherited position curLat/curLng; otherwise they are fetched around the last reported
        // map center.
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
        }
        overlay.removeFromMap();
        if (0==currentLat && 0==currentLng){
            Log.i(TAG, "=====刷新状态=====地图没移动的经纬度");
            getBike(curLat,curLng);
        }else {
            Log.i(TAG, "=====刷新状态=====地图移动之后的经纬度");
            getBike(currentLat,currentLng);
        }
    }

    private void startScan() {
        // Coordinates are passed as strings built by concatenation, so an unknown position arrives
        // as "0.0".
        Intent data = new Intent(this, CaptureActivity.class);
        data.putExtra("curLat",curLat+"");
        data.putExtra("curLng",curLng+"");
        startActivity(data);
    }

    private void startInputBikeNumber() {
        Intent intent = new Intent(MainActivity.this, InputActivity.class);
        intent.putExtra("curLat",curLat+"");
        intent.putExtra("curLng",curLng+"");
        startActivity(intent);
    }

    private boolean isLogin() {
        // The string "null" is the default returned when no token is stored, so that value and an
        // empty token both count as logged out.
        String token = sp.getString("token", "null");
        return !"null".equals(token) && !TextUtils.isEmpty(token);
    }

    private void showDialog() {
        // Confirming opens the login screen and finishes this activity; cancelling does nothing
        // more.
        CustomDialog customDialog = new CustomDialog(this, new CustomDialog.ConfirmBtn() {
            @Override
            public void confirmClick(View view) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }, new CustomDialog.CancelBtn() {
            @Override
            public void cancelClick(View view) {
            }
        });
        customDialog.setDialogMessage(getResources().getString(R.string.login_hint));
        customDialog.setConfirmText(getResources().getString(R.string.countersign));
        customDialog.setCancelText(getResources().getString(R.string.cancel));
    }

    @Override
    public boolean onClusterItemClick(MyItem myItem) {
        // A logged-in tap hides the reservation and ride panels and the default layer. It then
        // shows the route panel for readpack 0 or the read-packet panel for 1; for any other
        // readpack value both panels keep their previous visibility. Route search and reverse
        // geocoding run for both kinds and fill both panels.
        if (isLogin()) {
            //先隐藏其他布局再按是否红包车判断
            llReservationInfo.setVisibility(View.GONE);
            llBikeUse.setVisibility(View.GONE);

            main_botm_btn_click_layout.setVisibility(View.GONE);
            mapCenterImage.setVisibility(View.GONE);
            main_warning_text.setVisibility(View.GONE);
            String minute = String.format(getResources().getString(R.string.every_minutes), myItem.getTypeCount());

            if (0==myItem.getReadpack()){
                llRouteInfo.setVisibility(View.VISIBLE);
                llReadPackageInfo.setVisibility(View.GONE);
                minuteText.setText(minute);
                txRouteId.setText(getResources().getString(R.string.bike_number) + myItem.getNumber());
                // Only normal bikes set bikeId and save their coordinates. makeAnAppointment and
                // map_init_get_bike read those coordinates to redraw the route after a restart.
                bikeId = myItem.getBid()+"";
                priceText.setText(myItem.getPrice());
                SharedPreferences.Editor mEdit = sp.edit();
                mEdit.putString("longitude",myItem.getPosition().longitude+"");
                mEdit.putString("latitude",myItem.getPosition().latitude+"");
                mEdit.commit();
            }else if (1==myItem.getReadpack()){
                llRouteInfo.setVisibility(View.GONE);
                llReadPackageInfo.setVisibility(View.VISIBLE);
                readpackageMinuteText.setText(minute);
                String content = String.format(getString(R.string.receive_red_packet),myItem.getNumber());
                btnReadpackage.setText(content);
                // Fills the tip with the bike's free use time, least use time and max amount, in
                // that order, copied from its red-packet rules by getBike.
                String des = String.format(getString(R.string.read_packet_tip), myItem.getFree_use_time(), myItem.getLeast_use_time(), myItem.getMax_amount());
                readpackageDescription.setText(des);
                readpackagePriceText.setText(myItem.getPrice());
            }
            searchRouteResult(myItem.getPosition());

            LatLng latLng = myItem.getPosition();
            getAddressInfo(new LatLonPoint(latLng.latitude,latLng.longitude));
        } else {
            showDialog();
        }
        // The superclass result is returned whether the user is logged in or not.
        return super.onClusterItemClick(myItem);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // On result 1000 the formatted address fills both panels and is saved under "address",
        // which the reservation panel reads, including after a restart.
        super.onRegeocodeSearched(regeocodeResult, rCode);
        if (rCode == 1000){
            String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
            regeocodeResult.getRegeocodeAddress().getDistrict();
            txRouteAddress.setText(address);
            readpackageAddress.setText(address);
            SharedPreferences.Editor mEdit = sp.edit();
            mEdit.putString("address",address);
            mEdit.commit();
        }
    }

    private void getBike(double lat, double lng) {
        // Sends request type 30001 with industry type 5 and the given coordinates through the
        // shared RetrofitHttp instance. RetrofitCallBack decides when onSuccess is called.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("industryType", "5");
        paramsMap.put("requestType", "30001");
        paramsMap.put("lat", lat + "");
        paramsMap.put("lng", lng + "");
        Call<BaseBean<List<NearbyBike>>> call = RetrofitHttp.getInstance().create(MapService.class).getBike(paramsMap);
        call.enqueue(new RetrofitCallBack<BaseBean<List<NearbyBike>>>(this) {

            @Override
            public void onSuccess(BaseBean<List<NearbyBike>> result) {
                // Each NearbyBike becomes a MyItem carrying number, price as text, id, red-packet
                // rules, readpack flag and typeCount, which onClusterItemClick reads back. The new
                // items replace the whole cluster set, so an empty list clears every bike from the
                // map.
                List<NearbyBike> data = result.getData();
                List<MyItem> items = new ArrayList<>();
                for (NearbyBike nb : data) {
                    MyItem item = new MyItem(nb.getPosition());
                    item.setNumber(nb.getNumber());
                    item.setPrice(nb.getPrice()+"");
                    item.setBid(nb.getBid());
                    item.setFree_use_time(nb.getRedpackRuleVo().getFree_use_time());
                    item.setLeast_use_time(nb.getRedpackRuleVo().getLeast_use_time());
                    item.setMax_amount(nb.getRedpackRuleVo().getMax_amount());
                    item.setReadpack(nb.getReadpack());
                    item.setTypeCount(nb.getTypeCount());
                    items.add(item);
                }
                if (mClusterManager != null) {
                    mClusterManager.clearItems();
                    mClusterManager.addItems(items);
                    mClusterManager.cluster();
                }
            }

        });
    }

    private void setReserve() {
        // Shows the request dialog; both the response and the failure path dismiss it first.
        // Request type 30002 sends the token and bikeId.
        RequestDialog.show(MainActivity.this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("requestType", "30002");
        paramsMap.put("token", sp.getString("token", "null"));
        paramsMap.put("bikeId", bikeId);

        MapService mapService = retrofit.create(MapService.class);
        mapService.subscribeBike(paramsMap).enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MainActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject jsonObject = response.body();
                try {
                    int code = jsonObject.getInt("code");
                    // Only data "1" switches to the reservation panel. timeOut is taken as
                    // minutes, so 15 starts a 900-second countdown. The panel copies the bike
                    // number and address already shown on the route panel.
                    if (code == 200) {
                        String result = jsonObject.getString("data");
                        int time = jsonObject.getInt("timeOut");
                        if ("1".equals(result)){
                            llRouteInfo.setVisibility(View.GONE);
                            llReadPackageInfo.setVisibility(View.GONE);
                            llReservationInfo.setVisibility(View.VISIBLE);
                            llBikeUse.setVisibility(View.GONE);
                            txReserveNumber.setText(txRouteId.getText().toString());
                            address.setText(txRouteAddress.getText().toString());
                            endAddress.setText(txRouteAddress.getText().toString());
                            startDownTime(time*60);
                        }
                    } else if (code == 30001){
                        CommonUtils.hintDialog(MainActivity.this, getResources().getString(R.string.bicycle_is_in_use));
                    } else if (code == 30002){
                        CommonUtils.hintDialog(MainActivity.this, getResources().getString(R.string.bicycle_has_been_damaged));
                    } else if (code == 30003){
                        CommonUtils.hintDialog(MainActivity.this, getResources().getString(R.string.bicycle_has_been_scrapped));
                    } else if (code == 30004){
                        CommonUtils.hintDialog(MainActivity.this, getResources().getString(R.string.bicycle_has_been_reservation));
                    } else if (code == 30005){
                        CommonUtils.hintDialog(MainActivity.this, getResources().getString(R.string.bike_lock_success));
                    } else if (30006 == code){
                        CommonUtils.hintDialog(MainActivity.this,getResources().getString(R.string.has_a_bike_of_appointment));
                    } else if (30007 == code){
                        CommonUtils.hintDialog(MainActivity.this,getResources().getString(R.string.not_through_the_certification));
                    } else if (30008 == code){
                        CommonUtils.hintDialog(MainActivity.this,getResources().getString(R.string.not_sufficient_funds));
                    } else if (30009 == code){
                        CommonUtils.hintDialog(MainActivity.this,getResources().getString(R.string.unpaid_orders));
                    }else {
                        CommonUtils.onFailure(MainActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MainActivity.this);
                CommonUtils.serviceError(MainActivity.this,t);
            }
        });
    }

    public void setUnReserve(){
        // Called by the cancel button and by the countdown reaching zero. Only code 200 with data
        // "1" stops the countdown, restores the default layer and removes the route; otherwise the
        // panel stays as it is.
        RequestDialog.show(MainActivity.this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("requestType", "30003");
        paramsMap.put("token", sp.getString("token", "null"));
        MapService mapService = retrofit.create(MapService.class);
        mapService.cancelSubscribeBike(paramsMap).enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MainActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject jsonObject = response.body();
                try {
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        String result = jsonObject.getString("data");
                        if ("1".equals(result)) {
                            stopDownTime();

                            llRouteInfo.setVisibility(View.GONE);
                            llReadPackageInfo.setVisibility(View.GONE);
                            llReservationInfo.setVisibility(View.GONE);
                            llBikeUse.setVisibility(View.GONE);

                            main_botm_btn_click_layout.setVisibility(View.VISIBLE);
                            mapCenterImage.setVisibility(View.VISIBLE);
                            main_warning_text.setVisibility(View.VISIBLE);
                            overlay.removeFromMap();
                        }
                    } else {
                        CommonUtils.onFailure(MainActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MainActivity.this);
                CommonUtils.serviceError(MainActivity.this,t);
            }
        });
    }

    private void updateBikeWay(){
        // One iteration of the ride loop. Request type 30005 sends the current position and the
        // bike number saved by the unlocking broadcast, or "null" if none was saved.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("requestType", "30005");
        paramsMap.put("token", sp.getString("token", "null"));
        paramsMap.put("bikeNumber", sp.getString("number", "null"));
        paramsMap.put("lat", curLat+"");
        paramsMap.put("lng", curLng+"");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        MapService mapService = retrofit.create(MapService.class);
        Call<JSONObject> call = mapService.updateBikeWay(paramsMap);
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject jsonObject = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = jsonObject.getInt("code");
                    // Type 1 means the ride is still going: the ride panel is refreshed as in
                    // areRiding, except that the bike number comes from preferences and the cost
                    // from getAmount. Type 2 means the ride has ended: the trip detail screen
                    // opens with type 2 and the default layer returns.
                    if (code == 200) {
                        JSONObject json = jsonObject.getJSONObject("data");
                        int type = jsonObject.getInt("type");
                        Log.i(TAG, "---->type=" + type);
                        if (1 == type){
                            StartBike startBike = gson.fromJson(json.toString(), StartBike.class);
                            Log.i(TAG, ">>>" + startBike.toString());

                            double distance = Double.parseDouble(startBike.getDistance());
                            if (distance > 1000){
                                distance = distance/1000;
                                useDistance.setText(CommonUtils.DoubleRetainOne(distance));
                                useUnit.setText(getResources().getString(R.string.kilometer));
                            }else {
                                useDistance.setText(CommonUtils.DoubleRetainOne(distance));
                                useUnit.setText(getResources().getString(R.string.meter));
                            }
                            useTime.setText(startBike.getDuration());
                            double calorie = Double.parseDouble(startBike.getCalorie());
                            useAmount.setText(CommonUtils.DoubleRetainOne(calorie));
                            useNum.setText(getResources().getString(R.string.bike_number) + sp.getString("number", "null"));
                            useCost.setText(getResources().getString(R.string.estimated_cost) + startBike.getAmount() + getResources().getString(R.string.unit));

                            llRouteInfo.setVisibility(View.GONE);
                            llReadPackageInfo.setVisibility(View.GONE);
                            llReservationInfo.setVisibility(View.GONE);
                            llBikeUse.setVisibility(View.VISIBLE);

                            main_botm_btn_click_layout.setVisibility(View.GONE);
                            mapCenterImage.setVisibility(View.GONE);
                            main_warning_text.setVisibility(View.GONE);

                            // Bike markers and the route are cleared on every update during a
                            // ride, before setCenter is called.
                            if (mClusterManager != null) {
                                Log.i("-=-=-=-=-=-=-=-=-=-=", "更新单车骑行路径清理了。。。。。");
                                mClusterManager.clearItems();
                                mClusterManager.cluster();
                            }
                            overlay.removeFromMap();
                            setCenter();
                        }else if (2 == type){
                            EndBike endBike = gson.fromJson(json.toString(), EndBike.class);
                            Log.i(TAG, ">>>" + endBike.toString());
                            Intent intent = new Intent(MainActivity.this,TripDetailActivity.class);
                            intent.putExtra("type",2);
                            intent.putExtra("endBike",endBike);
                            startActivity(intent);

                            llRouteInfo.setVisibility(View.GONE);
                            llReadPackageInfo.setVisibility(View.GONE);
                            llReservationInfo.setVisibility(View.GONE);
                            llBikeUse.setVisibility(View.GONE);

                            main_botm_btn_click_layout.setVisibility(View.VISIBLE);
                            mapCenterImage.setVisibility(View.VISIBLE);
                            main_warning_text.setVisibility(View.VISIBLE);
                            // The handler already queued the next upload before this response
                            // arrived, so removing it is what ends the loop.
                            handler.removeMessages(HANDLER_UPLOAD_LOCATION);
                            setCenter();
                        }
                    } else {
                        CommonUtils.onFailure(MainActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(MainActivity.this, t);
            }
        });
    }

    @Override
    protected void onStop() {
        // Both handler loops stop while the screen is not visible. onStart reads the trip state
        // again and can restart whichever loop applies.
        super.onStop();
        handler.removeMessages(HANDLER_UPLOAD_LOCATION);
        handler.removeMessages(HANDLER_RESERVATION_DOWN_TIME);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that registerBroad registered and undoes the CommonUtils.add
        // from onCreate.
        super.onDestroy();
        unregisterReceiver(myBroadCast);
        CommonUtils.remove(this);
    }

    /**
     * Shares the activity's fields. unlocking_success starts the ride loop, map_init_get_bike
     * reloads bikes and resumes drawing for the current trip state, and
     * search_result_address_click and map_move_end record a new map center and reload bikes around
     * it.
     */
    private class MyBroadCast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("unlocking_success".equals(intent.getAction())){
                // callUnlocking tells the next areRiding call that the upload loop is already
                // running; the bike number saved here is what updateBikeWay sends.
                callUnlocking = true;
                String number = intent.getStringExtra("number");
                Log.i(TAG, "=========="+ number);
                SharedPreferences sp = getSharedPreferences("save_name", MODE_PRIVATE);
                SharedPreferences.Editor mEdit = sp.edit();
                mEdit.putString("number",number);
                mEdit.commit();
                Log.i(";;;;;;;;;;;;;;", "开锁调用了");
                handler.sendEmptyMessage(HANDLER_UPLOAD_LOCATION);
            }else if ("map_init_get_bike".equals(intent.getAction())){
                if (mClusterManager != null) {
                    mClusterManager.clearItems();
                    mClusterManager.cluster();
                }
                overlay.removeFromMap();
                getBike(curLat,curLng);
                // With a reservation (state 1) the route to the saved bike position is drawn
                // again; while riding (state 2) the upload loop starts.
                if (1==bikeState && sp.contains("latitude")){
                    LatLng latLng = new LatLng(Double.parseDouble(sp.getString("latitude","null")),Double.parseDouble(sp.getString("longitude","null")));
                    searchRouteResult(latLng);
                }else if (2==bikeState){
                    Log.i("-------------","地图初始化调用了骑行状态");
                    handler.sendEmptyMessage(HANDLER_UPLOAD_LOCATION);
                }
            }else if ("search_result_address_click".equals(intent.getAction())){
                double lat = intent.getDoubleExtra("Latitude", 0.0);
                double lon = intent.getDoubleExtra("Longitude", 0.0);
                // Recording the searched point makes later refreshes use it instead of the device
                // position.
                currentLat = lat;
                currentLng = lon;
                Log.i(TAG, "目的地经纬度=" + lat + "---" + lon + "当前经纬度="+curLat+">>"+curLng);
                moveLocation(lat,lon);
                if (mClusterManager != null) {
                    mClusterManager.clearItems();
                    mClusterManager.cluster();
                }
                overlay.removeFromMap();
                getBike(lat,lon);
            }else if ("map_move_end".equals(intent.getAction())){
                double lat = intent.getDoubleExtra("Latitude", 0.0);
                double lon = intent.getDoubleExtra("Longitude", 0.0);
                currentLat = lat;
                currentLng = lon;
                Log.i(TAG, "目的地经纬度=" + lat + "---" + lon + "当前经纬度="+curLat+">>"+curLng);
                // Panning reloads bikes only in the default browsing state, where the center
                // marker is visible. With a panel open the new center is still recorded for
                // mapRefresh.
                if (mapCenterImage.getVisibility()==View.VISIBLE){
                    if (mClusterManager != null) {
                        mClusterManager.clearItems();
                        mClusterManager.cluster();
                    }
                    overlay.removeFromMap();
                    getBike(lat,lon);
                }
            }
        }
    }

    /**
     * Fetches the advertisement image over HttpURLConnection on the AsyncTask worker thread and
     * returns "complete" once decoding has run. An IO or URL error returns null, and then no
     * dialog appears.
     */
    private class DownLoadImage extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... downLoadUrl) {
            try {
                URL imageUrl = new URL(downLoadUrl[0]);
                try {
                    HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    imageBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    return "complete";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result){
            // onPostExecute runs on the main thread, so the dialog can be built here.
            if ("complete".equals(result)){
                Log.i(TAG, "=======下载成功");
                popupDialog();
            }
        }
    }
}
