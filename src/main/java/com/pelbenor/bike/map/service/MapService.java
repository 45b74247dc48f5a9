/*
 * Declares the HTTP calls for bikes, user sharing and payments as a Retrofit interface: each
 * method only builds a Call, and the caller must execute or enqueue it to send the request. Paths
 * are relative to the Retrofit base URL. Every call except the Alipay result call puts each entry
 * of the given map into the query string, so methods that share one path differ only in the
 * parameters the caller supplies.
 */
package com.pelbenor.bike.map.service;

import com.pelbenor.bike.map.bean.NearbyBike;
import com.pelbenor.bike.net.BaseBean;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Return types of JSONObject and String need a converter on the Retrofit instance that can produce
 * them; only getBike is parsed into a BaseBean wrapping a list of NearbyBike.
 */
public interface MapService {

    /**
     * 获取附近自行车信息
     */
    @GET("bike")
    Call<BaseBean<List<NearbyBike>>> getBike(@QueryMap Map<String, String> params);

    /**
     * 获取自行车使用信息
     */
    @GET("bike")
    Call<JSONObject> getBikeUseInfo(@QueryMap Map<String, String> params);

    /**
     * 分享获得积分
     */
    @POST("user")
    Call<JSONObject> requestShareIntegral(@QueryMap Map<String, String> params);

    /**
     * 锁定自行车
     */
    @POST("bike")
    Call<JSONObject> subscribeBike(@QueryMap Map<String, String> params);

    /**
     * 获取停车坐标
     */
    @GET("bike")
    Call<JSONObject> getStopVehicle(@QueryMap Map<String, String> params);

    /**
     * 取消自行车订阅
     */
    @POST("bike")
    Call<JSONObject> cancelSubscribeBike(@QueryMap Map<String, String> params);

    /**
     * 解锁
     */
    @POST("bike")
    Call<JSONObject> unlocking(@QueryMap Map<String, String> params);

    /**
     * 微信支付
     */
    @GET("pay")
    Call<String> getWeiXinOrderInformation(@QueryMap Map<String, String> params);

    /**
     * 支付宝支付
     */
    @GET("pay")
    Call<JSONObject> getZhiFuBaoOrderInformation(@QueryMap Map<String, String> params);

    /**
     * 获得支付宝支付结果
     */
    @FormUrlEncoded
    @POST("pay")
    Call<String> getZhiFuBaoPayResult(@FieldMap Map<String, String> paramsMap);

    /**
     * 还车，开锁
     */
    @GET("bike")
    Call<JSONObject> deblocking(@QueryMap Map<String, String> params);

    /**
     * Like the other bike POSTs, this call sends its parameters in the query string, not in a form
     * body.
     */
    @POST("bike")
    Call<JSONObject> updateBikeWay(@QueryMap Map<String, String> params);
}
