/*
 * Receives WeChat SDK callbacks forwarded through the static api held by WelcomeActivity and
 * reacts to payment results. A pay response with errCode 0 triggers a backend query that sends the
 * saved token and the trade number from WeiXinBean, and the String reply is parsed as XML for
 * return_code and return_msg. When return_code is SUCCESS, the pay type saved under sp_pay_type in
 * the save_name preferences picks which of three action strings is broadcast inside this app.
 * Cancelled and failed payments are only logged before the activity finishes.
 */
package com.pelbenor.bike.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    public void handleIntent(Intent intent) {
        // Lets the SDK read its data from the intent and call back onReq or onResp on this
        // activity; WelcomeActivity.api must already be set up.
        WelcomeActivity.api.handleIntent(intent,this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() returns the newest launch when the activity is
        // reused.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Requests sent to the app are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     *  调起微信支付后，微信支付的结果在onResp中回调
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // 5 = 微信支付
        if(baseResp.getType() == 5){
            // Codes other than -2, -1 and 0, like responses of other types, reach no finish()
            // call, so the activity stays open.
            switch (baseResp.errCode) {
                case -2://用户主动取消支付
                    Log.i("----支付失败----","发生场景：用户不支付了，点击取消，返回APP。");
                    finish();
                    break;
                case -1://微信返回支付失败的状态包括：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。
                    Log.i("----支付失败----","可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。");
                    finish();
                    break;
                case 0://支付成功
                    Log.i("----支付成功----","666666666666666666");
                    // The query is enqueued and runs asynchronously, so finish() below runs before
                    // its reply arrives; the callback then only logs and sends broadcasts.
                    requestPayResult();
                    finish();
                    break;
            }
        }
    }

    /**
     * 请求后台 微信app支付结果
     */
    private void requestPayResult() {
        final SharedPreferences sp = getSharedPreferences("save_name",MODE_PRIVATE);
        // The scalars converter delivers the reply body as a raw String, which the callback parses
        // as XML itself.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeservice.example:8088/BikeServer/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType", "40006");
        // If no token is saved, the literal string "null" is sent.
        map.put("token", sp.getString("token","null"));
        map.put("tradeNo", WeiXinBean.getInstance().getTradeNo());
        retrofit.create(LoginService.class).getWeiXinPayResult(map)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A missing body is treated like a transport error and reported through
                        // onFailure.
                        if (response.body() == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        Log.i(TAG,"------微信支付结果："+response.body());
                        // Both stay empty if the reply lacks these tags, in which case neither the
                        // SUCCESS nor the FAIL branch below runs.
                        String msg = "",result = "";
                        try {
                            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                            parser.setInput(new StringReader(response.body()));
                            int event = parser.getEventType();
                            // Walks the parse events in order; for example,
                            // <xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg></xml>
                            // leaves result as SUCCESS and msg as OK. nextText() leaves the parser
                            // on the element's end tag, so parser.next() below moves past it.
                            while (event != XmlPullParser.END_DOCUMENT){
                                String nodeName = parser.getName();
                                switch (event){
                                    case XmlPullParser.START_TAG:
                                        if ("return_code".equals(nodeName)) {
                                            result = parser.nextText();
                                        }
                                        if ("return_msg".equals(nodeName)) {
                                            msg = parser.nextText();
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        // The closing xml tag only logs what was collected; the
                                        // decision is made after the loop.
                                        if ("xml".equals(nodeName)) {
                                            Log.i("=======result=======",result);
                                            if (!TextUtils.isEmpty(msg)){
                                                Log.i("=======msg======",msg);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                event = parser.next();
                            }
                            if ("SUCCESS".equals(result)) {
                                Log.i("====pay-fail====", "后台返回微信支付成功ok");
                                /** 后台返回微信支付成功，按支付类型发送广播 */
                                SharedPreferences sp = getSharedPreferences("save_name",MODE_PRIVATE);
                                // Values 1, 2 and 3 select the three actions below in that order;
                                // any other value, including the default "null", sends nothing.
                                if ("1".equals(sp.getString("sp_pay_type","null"))) {
                                    Intent intent = new Intent();
                                    intent.setAction("wei_xin_pay_success");
                                    // setPackage limits delivery to receivers in this app.
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else if ("2".equals(sp.getString("sp_pay_type","null"))) {
                                    Intent intent = new Intent();
                                    intent.setAction("wei_xin_recharge_pay_success");
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                } else if("3".equals(sp.getString("sp_pay_type","null"))) {
                                    Intent intent = new Intent();
                                    intent.setAction("wei_xin_run_pay_success");
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                }
                            } else if ("FAIL".equals(result)) {
                                Log.i("====pay-fail====", "后台返回微信支付失败！！！");
                            }

                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Network failures and null bodies are reported with this activity as
                        // context.
                        CommonUtils.serviceError(WXPayEntryActivity.this,t);
                    }
                });
    }
}
