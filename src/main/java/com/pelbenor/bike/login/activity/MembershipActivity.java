/*
 * Collects a membership payment, then either closes or moves on to RegisterSuccessActivity. On
 * start it shows the amount passed in the intent, then replaces it with the amount the server
 * returns. It also registers a receiver for the "wei_xin_pay_success" broadcast. The confirm
 * button runs one of two flows chosen by payType. One sends a server order string to the Alipay
 * SDK on a worker thread, hands the SDK result back through myHandler and has the server verify
 * it. The other parses an XML order reply into WeiXinBean and sends it as a WeChat PayReq. Both
 * flows, and the broadcast, end in startRegisterSuccess.
 */
package com.pelbenor.bike.login.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelbenor.bike.R;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.pelbenor.bike.wxapi.WeiXinBean;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MembershipActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MembershipActivity";
    /**
     * Message.what tag that payRunnable sets and myHandler matches, so the Handler knows msg.obj
     * holds the Alipay result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    private SharedPreferences sp;
    private ImageView paypalSelectImage,wechatSelectImage;
    private TextView membershipMoney;
    /**
     * Starts at 0 until initView sets 2. When confirm is tapped, 1 runs the Alipay order flow, 2
     * runs the WeChat one, and any other value makes confirm do nothing.
     */
    private int payType = 0;
    private PayBroad payBroad;
    /**
     * The order callback writes this before it starts payRunnable, which reads it on the worker
     * thread; payRunnable does nothing while it is null.
     */
    private String orderInfo = null;
    /**
     * Intent extra "continue". When it equals "1", startRegisterSuccess only closes this screen;
     * an absent extra gives null and takes the other path.
     */
    private String isContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        initView();
    }

    private void initView() {
        isContinue = getIntent().getStringExtra("continue");
        // sp must be assigned before requestCashPledge, which reads the token from it;
        // startRegisterSuccess also writes to it.
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Written as "1" on every open with commit, so the value is on disk before any payment
        // starts.
        editor.putString("sp_pay_type","1");
        editor.commit();
        // Shown until the cash-pledge reply arrives. Without the extra it is 0, so the label reads
        // "0.0" followed by the unit string; an extra of 199 would read "199.0" plus the unit.
        double money = getIntent().getDoubleExtra("money",0);
        paypalSelectImage = (ImageView) findViewById(R.id.paypal_select_image);
        wechatSelectImage = (ImageView) findViewById(R.id.wechat_select_image);
        membershipMoney = (TextView) findViewById(R.id.membership_money);
        membershipMoney.setText(money + getResources().getString(R.string.unit));
        paypalSelectImage.setOnClickListener(this);
        wechatSelectImage.setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        // Checks the WeChat image, and the next line sets payType to 2 to match, so the default
        // mark and the confirm action agree.
        imageSelectBg(0);
        payType = 2;
        // Registered before any request so a success broadcast cannot arrive unheard; onDestroy
        // unregisters it.
        registerBraod();
        requestCashPledge();
    }

    private void registerBraod() {
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction("wei_xin_pay_success");
        payBroad = new PayBroad() ;
        CommonUtils.registerReceiver(this, payBroad, intentFilter);
    }


    @Override
    public void onClick(View v) {
        // Tapping a payment option only changes payType and the check marks; no request is sent
        // until btn_confirm.
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_confirm:
                if(payType == 1){
                    requestZhiFuBaoOrderInformation();
                }else if(payType == 2){
                    requestWeiXinOrderInformation();
                }
                break;
            case R.id.wechat_select_image:
                payType = 2;
                imageSelectBg(0);
                break;
            case R.id.paypal_select_image:
                payType = 1;
                imageSelectBg(1);
                break;
        }
    }

    /**
     * Index 0 checks the WeChat image and unchecks the other, 1 does the reverse, and any other
     * index leaves both unchanged. It never touches payType, so callers set that themselves.
     */
    private void imageSelectBg(int index){
            switch (index){
                case 0:
                    wechatSelectImage.setImageResource(R.drawable.pay_check);
                    paypalSelectImage.setImageResource(R.drawable.pay_uncheck);
                    break;
                case 1:
                    wechatSelectImage.setImageResource(R.drawable.pay_uncheck);
                    paypalSelectImage.setImageResource(R.drawable.pay_check);
                    break;
            }
    }

    /**
     * onReceive checks the action again, so only "wei_xin_pay_success" leads to
     * startRegisterSuccess.
     */
    private class PayBroad extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if("wei_xin_pay_success".equals(intent.getAction())) {
                startRegisterSuccess();
            }
        }
    }

    private void requestCashPledge() {
        // Each callback dismisses this dialog first. On code 200 the data string is shown as-is
        // before the unit, replacing the intent amount. Other codes go to CommonUtils.onFailure
        // and the label keeps its earlier text.
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://bike-api.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","40007");
        // With no saved token the literal string "null" is sent.
        map.put("token",sp.getString("token","null"));
        retrofit.create(LoginService.class).getCashPledge(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MembershipActivity.this);
                // An empty body is wrapped in an HttpException and passed to onFailure, so it is
                // reported like a network error; the other requests in this class do the same.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        String money = retJson.getString("data");
                        membershipMoney.setText(money + getResources().getString(R.string.unit));
                    } else {
                        CommonUtils.onFailure(MembershipActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MembershipActivity.this);
                CommonUtils.serviceError(MembershipActivity.this,t);
            }
        });
    }

    /**
     * Asks the server for an order with payType "3". With code 200, data "1" goes straight to
     * startRegisterSuccess. Any other data is used as the Alipay order string and paid on a new
     * thread, because payV2 waits for the SDK before returning its result.
     */
    private void requestZhiFuBaoOrderInformation() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://bike-api.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
Map<String,String> map = new HashMap<>();
        map.put("requestType","40001");
        map.put("token",sp.getString("token","null"));
        map.put("payType","3");
        retrofit.create(LoginService.class).getZhiFuBaoOrderInformation(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MembershipActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG,"---->jsonString="+response.body().toString());
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if(code == 200){
                        // Kept in the field rather than passed along, because payRunnable reads it
                        // from there.
                        orderInfo = retJson.getString("data");
                        if("1".equals(orderInfo)){
                            startRegisterSuccess();
                        }else{
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    }else {
                        CommonUtils.onFailure(MembershipActivity.this,code,TAG);
                        // After the usual failure handling, code 40001 also has its "error" text
                        // logged.
                        if(code == 40001){
                            Log.i(TAG,"-------pay-error------>"+retJson.getString("error"));
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MembershipActivity.this);
                CommonUtils.serviceError(MembershipActivity.this,t);
            }
        });
    }

    /**
     * Built with the no-argument Handler while the activity is constructed on the main thread, so
     * handleMessage runs there and can start the verification request. Only resultStatus "9000"
     * forwards the SDK's "result" text to requestZhiFuBaoResult; any other status is logged and
     * dropped, and the user stays on this screen.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String,String> result = (Map<String,String>) msg.obj;
                    Log.i(TAG,"====支付宝返回支付结果信息===="+result.toString());
                    String status = result.get("resultStatus");
                    Log.i(TAG,"====支付状态====status="+status);
                    if ("9000".equals(status)) {
                        Log.i(TAG,"][][][][][][][][][][]["+result.get("result"));
                        //支付成功
                        requestZhiFuBaoResult(result.get("result"));
                    }
                    break;
                }
            }
        }
    };

    /**
     * Runs on the worker thread started by the order callback. It blocks in payV2 until the SDK
     * returns, then posts the result map to myHandler.
     */
    private Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            if(orderInfo != null){
                PayTask alipay = new PayTask(MembershipActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // obtainMessage ties the message to myHandler, so sendToTarget delivers it on the
                // main thread, where the UI and next request can be touched.
                Message msg = myHandler.obtainMessage();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                msg.sendToTarget();
            }
        }
    };

    /**
     * Sends the SDK's result text back with requestType 40005 and reads the reply as plain text
     * through ScalarsConverterFactory. Exactly "success" ends in startRegisterSuccess, "failure"
     * is only logged, and any other text is ignored.
     */
    private void requestZhiFuBaoResult(String result) {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://bike-api.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","40005");
        map.put("token",sp.getString("token","null"));
        map.put("result",result);
        retrofit.create(LoginService.class).getZhiFuBaoPayResult(map).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                RequestDialog.dismiss(MembershipActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                String resString = response.body();
                Log.i(TAG,"------支付宝支付结果：result = "+resString);
                if("success".equals(resString)){
                    Log.i(TAG,"------支付宝支付成功");
                    startRegisterSuccess();
                }else if("failure".equals(resString)){
                    Log.i(TAG,"------支付宝支付失败！！");
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                RequestDialog.dismiss(MembershipActivity.this);
                CommonUtils.serviceError(MembershipActivity.this,t);
            }
        });

    }

    /**
     * Requests an order with payType "2" and reads the body as raw text, because the reply may be
     * JSON or XML. A body such as {"code":200,"data":"1"} goes straight to startRegisterSuccess.
     * An XML body makes the JSONObject constructor throw, which leaves code 0 and data null, so it
     * falls through to the XML branch, as does any other JSON.
     */
    private void requestWeiXinOrderInformation() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://bike-api.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
Map<String,String> map = new HashMap<>();
        map.put("requestType","40001");
        map.put("token",sp.getString("token","null"));
        map.put("payType","2");
        retrofit.create(LoginService.class).getWeiXinOrderInformation(map).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                RequestDialog.dismiss(MembershipActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // These defaults stay in place when the body is not JSON or lacks a field, which
                // sends those cases to the XML branch.
                int code = 0;
                String data = null;
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    if(jsonObject.has("code")){
                        code = jsonObject.getInt("code");
                    }
                    if(jsonObject.has("data")){
                        data = jsonObject.getString("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG,"---->xml="+response.body());
                if(code == 200 && "1".equals(data)){
                    startRegisterSuccess();
                }else {
                    try {
                        // Walks every event until END_DOCUMENT. On a start tag with a known name,
                        // nextText reads its text and moves the parser to that tag's end tag, and
                        // the value is stored in WeiXinBean.getInstance().
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(response.body()));
                        int eventType = parser.getEventType();
                        while(eventType != XmlPullParser.END_DOCUMENT){
                            // Read once per event; for text events it is null and matches no tag
                            // name.
                            String nodeName =parser.getName();
                            switch(eventType){
                                case XmlPullParser.START_TAG:
                                    if("appid".equals(nodeName)){
                                        WeiXinBean.getInstance().setAppid(parser.nextText());
                                    }
                                    if("noncestr".equals(nodeName)){
                                        WeiXinBean.getInstance().setNoncestr(parser.nextText());
                                    }
                                    if("package".equals(nodeName)){
                                        WeiXinBean.getInstance().setPackageValue(parser.nextText());
                                    }
                                    if("partnerid".equals(nodeName)){
                                        WeiXinBean.getInstance().setPartnerid(parser.nextText());
                                    }
                                    if("prepayid".equals(nodeName)){
                                        WeiXinBean.getInstance().setPrepayid(parser.nextText());
                                    }
                                    if("timestamp".equals(nodeName)){
                                        WeiXinBean.getInstance().setTimestamp(parser.nextText());
                                    }
                                    if("tradeNo".equals(nodeName)){
                                        WeiXinBean.getInstance().setTradeNo(parser.nextText());
                                    }
                                    if("sign".equals(nodeName)){
                                        WeiXinBean.getInstance().setSign(parser.nextText());
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    // The closing xml tag ends the payment fields, so every
                                    // collected value is logged at that point.
                                    if("xml".equals(nodeName)){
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
                    }
                    eventType = parser.next();
                }
                // Built from the WeiXinBean values only after the whole document is read; tradeNo
                // is stored but is not part of the PayReq.
                PayReq request = new PayReq();
                request.appId = WeiXinBean.getInstance().getAppid();
                request.partnerId = WeiXinBean.getInstance().getPartnerid();
                request.prepayId= WeiXinBean.getInstance().getPrepayid();
                request.packageValue = WeiXinBean.getInstance().getPackageValue();
                request.nonceStr= WeiXinBean.getInstance().getNoncestr();
                request.timeStamp= WeiXinBean.getInstance().getTimestamp();
                request.sign= WeiXinBean.getInstance().getSign();
                //发送支付请求到微信客户端
                WelcomeActivity.api.sendReq(request);
        } catch (XmlPullParserException e) {
            // A malformed XML body ends here, before sendReq, so no payment request is sent.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
            }
        @Override
        public void onFailure(Call<String> call, Throwable t) {
            RequestDialog.dismiss(MembershipActivity.this);
            CommonUtils.serviceError(MembershipActivity.this,t);
        }
        });
    }

    /**
     * Shared end point of the Alipay, WeChat and broadcast paths. With isContinue "1" it just
     * closes. Otherwise it commits sp_is_complete_info "1" before opening RegisterSuccessActivity,
     * then finishes so back does not return here.
     */
    private void startRegisterSuccess() {
        if("1".equals(isContinue)){
            finish();
        }else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("sp_is_complete_info", "1");
            editor.commit();
            startActivity(new Intent(MembershipActivity.this, RegisterSuccessActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in registerBraod; the receiver is an inner class that
        // refers to this activity.
        unregisterReceiver(payBroad);
    }
}
