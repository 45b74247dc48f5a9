/*
 * Declares the Retrofit calls for the user, bike and pay paths. Each path serves several
 * operations, which are told apart by the request type number in the parameter map;
 * AccountActivity, for example, sends requestType 20008. GET methods and POST methods without
 * @FormUrlEncoded send the map as URL query parameters, while @FormUrlEncoded methods send it as a
 * form body. Methods returning JSONObject need JsonConverterFactory on the Retrofit instance, and
 * the three returning String need a converter that produces String.
 */
package com.pelbenor.bike.personal.service;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Paths are relative, so they resolve against the Retrofit base URL, which must end in a slash.
 * Both order methods use request type 40002 on the pay path and differ only in result type,
 * JSONObject versus String, so each needs its own converter.
 */
public interface PersonalService {

    /**
     * 个人中心信息 20008
     */
    @GET("user")
    Call<JSONObject> getPersonalCenterCardInfo(@QueryMap Map<String, String> map);

    /**
     * 修改个人信息 20005
     */
    @FormUrlEncoded
    @POST("user")
    Call<JSONObject> updateUserInfo(@FieldMap Map<String, String> map);

    /**
     * 修改邀请码 20002
     */
    @FormUrlEncoded
    @POST("user")
    Call<JSONObject> updateInviteCode(@FieldMap Map<String, String> map);

    /**
     * 我的优惠券 20009
     */
    @GET("user")
    Call<JSONObject> getRewards(@QueryMap Map<String, String> map);

    /**
     * 退押金 20011
     */
    @POST("user")
    Call<JSONObject> depositRefund(@QueryMap Map<String, String> map);

    /**
     * 我的红包 20013
     */
    @GET("user")
    Call<JSONObject> getMyReadPackage(@QueryMap Map<String, String> map);

    /**
     * 交易明细 20016
     */
    @GET("user")
    Call<JSONObject> getTransactionDetail(@QueryMap Map<String, String> map);

    /**
     * 分享获得积分 20017
     */
    @POST("user")
    Call<JSONObject> requestShareIntegral(@QueryMap Map<String, String> map);

    /**
     * 信用积分 20018
     */
    @GET("user")
    Call<JSONObject> getCreditList(@QueryMap Map<String, String> map);

    /**
     * 我的钱包 20019
     */
    @GET("user")
    Call<JSONObject> getMyMoney(@QueryMap Map<String, String> map);

    /**
     * 版本更新 20021
     */
    @GET("user")
    Call<JSONObject> getNewVersion(@QueryMap Map<String, String> map);

    /**
     * 我的行程 30008
     */
    @GET("bike")
    Call<JSONObject> getTripList(@QueryMap Map<String, String> map);

    /**
     * 提交用户反馈 30012、30016
     */
    @FormUrlEncoded
    @POST("bike")
    Call<JSONObject> submitOpinion(@FieldMap Map<String, String> map);

    /**
     * 交易详情 30015
     */
    @GET("bike")
    Call<JSONObject> getDealDetails(@QueryMap Map<String, String> map);

    /**
     * 充值金额列表 40008
     */
    @GET("pay")
    Call<JSONObject> getMoney(@QueryMap Map<String, String> map);

    /**
     * 支付宝下单 40002
     */
    @GET("pay")
    Call<JSONObject> getZhiFuBaoOrderInformation(@QueryMap Map<String, String> map);

    /**
     * 微信下单 40002
     */
    @GET("pay")
    Call<String> getWeiXinOrderInformation(@QueryMap Map<String, String> map);

    /**
     * 支付宝支付结果 40005
     */
    @FormUrlEncoded
    @POST("pay")
    Call<String> getZhiFuBaoPayResult(@FieldMap Map<String, String> map);
}
