/*
 * Declares the HTTP calls a Retrofit client makes for regions, verification codes, payments, login
 * and user actions, grouped under four relative paths. Methods that share a path differ only in
 * the parameters their map carries, so the caller's map must hold everything the server needs to
 * tell them apart. Maps marked @QueryMap go into the URL even on POST, while @FieldMap methods
 * with @FormUrlEncoded send the map as a form body.
 */
package com.pelbenor.bike.login.service;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * The Retrofit instance that creates this interface needs converters that can produce both
 * JSONObject and String bodies, since both return types appear here.
 */
public interface LoginService {

    /**
     * get from其它
     */
    @GET("other")
    Call<JSONObject> getRegions(@QueryMap Map<String, String> map);

    /**
     * get from其它
     */
    @GET("other")
    Call<JSONObject> getVerificationCode(@QueryMap Map<String, String> map);

    /**
     * get from支付
     */
    @GET("pay")
    Call<JSONObject> getCashPledge(@QueryMap Map<String, String> map);

    /**
     * get from支付
     */
    @GET("pay")
    Call<JSONObject> getZhiFuBaoOrderInformation(@QueryMap Map<String, String> map);

    /**
     * get from支付
     */
    @GET("pay")
    Call<String> getWeiXinOrderInformation(@QueryMap Map<String, String> map);

    /**
     * post from支付
     */
    @POST("pay")
    Call<String> getWeiXinPayResult(@QueryMap Map<String, String> map);

    /**
     * post from支付
     */
    @FormUrlEncoded
    @POST("pay")
    Call<String> getZhiFuBaoPayResult(@FieldMap Map<String, String> map);


    /**
     * post from登录
     */
    @POST("login")
    Call<JSONObject> login(@QueryMap Map<String, String> map);


    /**
     * post from用户
     */
    @POST("user")
    Call<JSONObject> friendInvitationCode(@QueryMap Map<String, String> map);

    /**
     * post from用户
     */
    @FormUrlEncoded
    @POST("user")
    Call<JSONObject> resetNewPassword(@FieldMap Map<String, String> map);

    /**
     * post from用户
     */
    @FormUrlEncoded
    @POST("user")
    Call<JSONObject> autonymRegister(@FieldMap Map<String, String> map);

    /**
     * post from用户
     */
    @FormUrlEncoded
    @POST("user")
    Call<JSONObject> updateUserHead(@FieldMap Map<String, String> map);
}
