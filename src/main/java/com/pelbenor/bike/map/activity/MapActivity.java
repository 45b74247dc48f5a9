/*
 * Base home-screen map built on AMap. It creates the map view, passes lifecycle calls on to it,
 * and serves as the map's location source. Once the map loads it turns on the my-location layer,
 * which calls activate(). That starts a one-shot, high-accuracy location client; each fix moves
 * the camera, and the first fix broadcasts MAP_INIT_GET_BIKE. Each finished camera move broadcasts
 * MAP_MOVE_END with the new centre. Subclasses use the protected helpers for walking routes,
 * reverse geocoding and re-centring, and override the empty callbacks to get results and marker
 * taps.
 */
package com.pelbenor.bike.map.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.pelbenor.bike.R;
import com.pelbenor.bike.map.BroadCastValues;
import com.pelbenor.bike.map.ClusterManager;
import com.pelbenor.bike.map.WalkRouteOverlay;
import com.pelbenor.bike.model.MyItem;

/**
 * @description 首页地图：定位、单车标记、步行路线和逆地理编码，子类（MainActivity）处理界面
 */
public class MapActivity extends Activity implements LocationSource, AMapLocationListener, AMap.OnMapLoadedListener,
        AMap.OnCameraChangeListener, RouteSearch.OnRouteSearchListener, GeocodeSearch.OnGeocodeSearchListener,
        ClusterManager.OnClusterItemClickListener {

    private static final String TAG = "MapActivity";
    protected WalkRouteOverlay overlay;
    protected ClusterManager mClusterManager;
    protected RouteSearch routeSearch;
    /**
     * Both start at 0.0 and change only on a successful fix, so a route searched before the first
     * fix starts at (0, 0).
     */
    protected double curLat = 0.0;
    protected double curLng = 0.0;

    private MapView mapView = null;// 地图组件
    private AMap aMap;
    private AMapLocationClient mlocationClient;//定位器
    private AMapLocationClientOption mLocationOption;//定位参数
    private LocationSource.OnLocationChangedListener myListener;//定位源监听
    /**
     * Created on the first getAddressInfo call and reused after that.
     */
    private GeocodeSearch geocodeSearch;
    //第一次定位成功后通知首页加载单车
    private boolean firstLocation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //获取地图控件
        mapView = (MapView) findViewById(R.id.mapview);
        //创建地图
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
        aMap.setOnCameraChangeListener(this);
        // The ClusterManager constructor registers itself as the map's marker listener and sends
        // taps back to onClusterItemClick here.
        overlay = new WalkRouteOverlay(aMap);
        mClusterManager = new ClusterManager(aMap, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client exists only between activate and deactivate, so it may be null here.
        mapView.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs onResume, onPause, onSaveInstanceState and onDestroy passed on from its
        // activity.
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

    @Override
    public void onMapLoaded() {
        Log.i(TAG, "onMapLoaded: map 加载完成");
        //设置定位源，显示我的位置
        aMap.setLocationSource(this);
        // Turning on the my-location layer makes the map call activate() with its listener.
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        aMap.getUiSettings().setZoomControlsEnabled(false);// 隐藏地图缩放按钮
    }

    //实现定位源激活
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        myListener = onLocationChangedListener;
        // Only one client is created. A repeated activate while a client exists just swaps in the
        // new listener.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            // The location mode is set before the option object is applied to the client on the
            // next lines.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //只定位一次，setCenter()再次定位
            mLocationOption.setOnceLocation(true);
            // The option must be applied before startLocation for the one-shot setting to take
            // effect.
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    //实现定位源停止
    @Override
    public void deactivate() {
        myListener = null;
        // The client is stopped and destroyed, then set to null, so the next activate builds a
        // fresh one.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Results that arrive after deactivate, when the listener is null, are dropped.
        if (myListener != null && aMapLocation != null) {
            // Error code 0 means a valid fix. Any other code is only logged, and curLat and curLng
            // keep their last values.
            if (aMapLocation.getErrorCode() == 0) {
                curLat = aMapLocation.getLatitude();
                curLng = aMapLocation.getLongitude();
                // Passing the fix to the map's listener draws the my-location dot.
                myListener.onLocationChanged(aMapLocation);
                // Every successful fix, including those from setCenter, jumps the camera to it at
                // zoom 17.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(curLat, curLng), 17));
                // The flag clears only on a successful fix, so the broadcast goes out once, on the
                // first good fix, even if earlier attempts failed.
                if (firstLocation) {
                    firstLocation = false;
                    sendBroadcast(new Intent(BroadCastValues.MAP_INIT_GET_BIKE).setPackage(getPackageName()));
                }
            } else {
                Log.e(TAG, "locationError: 定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 重新定位，地图回到我的位置
     */
    protected void setCenter() {
        // Since the client is set to locate once, starting it again gives exactly one new fix
        // through onLocationChanged. Before activate has run, this does nothing.
        if (mlocationClient != null) {
            mlocationClient.startLocation();
        }
    }

    /**
     * 地图移动到指定位置
     */
    protected void moveLocation(double lat, double lng) {
        // Unlike the jump in onLocationChanged, this animates, using the same zoom, 17.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Sends the map centre as doubles under "Latitude" and "Longitude" each time a camera move
        // finishes.
        Intent intent = new Intent(BroadCastValues.MAP_MOVE_END).setPackage(getPackageName());
        intent.putExtra("Latitude", cameraPosition.target.latitude);
        intent.putExtra("Longitude", cameraPosition.target.longitude);
        sendBroadcast(intent);
    }

    /**
     * 从我的位置到单车的步行路线
     */
    protected void searchRouteResult(LatLng position) {
        // A new RouteSearch is made per call. The result arrives in onWalkRouteSearched, which is
        // empty here for subclasses to fill.
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        // The start is the last good fix, or (0, 0) if there has been none.
        LatLonPoint startPoint = new LatLonPoint(curLat, curLng);
        LatLonPoint endPoint = new LatLonPoint(position.latitude, position.longitude);
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        routeSearch.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault));
    }

    /**
     * 逆地理编码，结果在onRegeocodeSearched
     */
    protected void getAddressInfo(LatLonPoint latLonPoint) {
        if (geocodeSearch == null) {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);
        }
        // Searches within 200 metres of the point in AMap coordinates. The answer arrives in
        // onRegeocodeSearched.
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP));
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
    }

    @Override
    public boolean onClusterItemClick(MyItem myItem) {
        // By default no tap is handled, so the map's own marker behaviour applies.
        return false;
    }
}
