/*
 * Lets the user pick a top-up amount from a list the server supplies, choose Alipay or WeChat, and
 * pay. The amount list is loaded when the view is set up. Each grid tap copies the chosen entry's
 * amount, id and gift into fields that the later order requests read. Confirming asks the server
 * for an order in the chosen mode. On the Alipay path, PayTask runs on a worker thread, a
 * main-thread Handler receives its result, and a successful result is reported back to the server.
 * On the WeChat path, an XML order is parsed into the WeiXinBean singleton and sent as a PayReq,
 * and success comes back through a broadcast. Both paths end by broadcasting "recharge_success"
 * with amount plus gift, then finishing.
 */
package com.pelbenor.bike.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alipay.sdk.app.PayTask;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.activity.WelcomeActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.MoneySelectGridAdapter;
import com.pelbenor.bike.personal.bean.MoneyBean;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.pelbenor.bike.wxapi.WeiXinBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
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

/**
 * 充值
 */
public class RechargeActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    /**
     * Tags the Alipay result message posted from the payment thread; handleMessage only acts on
     * messages carrying this value.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Opened from the "save_name" preferences file in init. It supplies the token every request
     * sends, and the literal string "null" is sent when no token is stored.
     */
    private SharedPreferences sp;
    private static final String TAG = "==RechargeActivity==";
    private GridView moneyGrid;
    private MoneySelectGridAdapter moneySelectGridAdapter;
    /**
     * Filled by requestMoney and handed to the adapter as the same instance. onItemClick changes
     * its click flags in place, so the grid and the selected-amount fields stay in step.
     */
    private List<MoneyBean> list = new ArrayList<>();
    private ImageView zhiFuBao;
    private ImageView weChat;
    //1 支付宝 2 微信
    private int payMode = 0;
    //需支付的金额
    private String money = "0";
    //赠送的金额
    private String giveMoney = "0";
    //Id
    private String amountId;
    //微信广播
    private PayBroad payBroad;

    @Override
    protected int getContentViewId() {
        return R.layout.recharge_activity;
    }

    @Override
    protected void init() {
        // sp must be assigned before any request reads the token from it.
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so the value is stored before registerBraod runs; apply
        // would write in the background.
        editor.putString("sp_pay_type", "2");
        editor.commit();
        // The receiver lives from here until onDestroy unregisters it.
        registerBraod();
    }

    /**
     * 针对微信注册广播
     * */
    private void registerBraod() {
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one PayBroad checks in onReceive, or the WeChat
        // success is ignored.
        intentFilter.addAction("wei_xin_recharge_pay_success");
        payBroad = new PayBroad();
        // onDestroy later unregisters this same payBroad instance.
        CommonUtils.registerReceiver(this, payBroad, intentFilter);
    }

    @Override
    protected void initView() {
        moneyGrid = (GridView) findViewById(R.id.money_select_grid);
        // Grid taps go to onItemClick; the image and button clicks below go to onClick, with this
        // activity as the listener.
        moneyGrid.setOnItemClickListener(this);
        zhiFuBao = (ImageView) findViewById(R.id.paypal_select_image);
        zhiFuBao.setOnClickListener(this);
        weChat = (ImageView) findViewById(R.id.wechat_select_image);
        weChat.setOnClickListener(this);
        findViewById(R.id.recharge_agreement_text_click).setOnClickListener(this);
        findViewById(R.id.confirm_prepaid_phone_btn).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        // WeChat is the default. payMode 2 pairs with imageSelect(1), the same pairing onClick
        // uses for the WeChat image.
        payMode = 2;
        imageSelect(1);
        // Until this response arrives, money is "0" and amountId is null, so confirming early
        // sends those values.
        requestMoney();
    }

    /**
     * Fetches the top-up options, turns each JSON element into a MoneyBean with Gson, and
     * preselects the first one.
     */
    private void requestMoney() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.rental.example:8088/RentBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40008");
        map.put("token", sp.getString("token", "null"));
        Call<JSONObject> call = retrofit.create(PersonalService.class).getMoney(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                // Retrofit gives a null body for unsuccessful responses. Wrapping the response in
                // an HttpException sends it through onFailure, so the dialog and error reporting
                // follow a single path.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    // getInt throws JSONException when "code" is missing; the catch below only
                    // prints it, which leaves the grid untouched.
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        JSONArray jsonArray = retJson.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            MoneyBean bean = gson.fromJson(jsonObject.toString(), MoneyBean.class);
                            // Entries are appended rather than replacing the list, so a second
                            // successful call would add the options again.
                            list.add(bean);
                        }
                        // With three options returned, index 0 is flagged and its amount, id and
                        // gift are copied into the fields, so confirming works without a tap. An
                        // empty array hides the grid and leaves money at "0".
                        if (list.size() > 0) {
                            moneyGrid.setVisibility(View.VISIBLE);
                            money = list.get(0).getAmount();
                            amountId = list.get(0).getId();
                            giveMoney = list.get(0).getGift();
                            list.get(0).setClick(true);
                            setAdapter(list);
                        } else {
                            moneyGrid.setVisibility(View.GONE);
                        }
                    } else {
                        // Any code other than 200 is handed to CommonUtils.onFailure with this
                        // activity and TAG.
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * Creates the adapter on the first call. Later calls pass the list again and notify, which
     * redraws the changed click flags.
     */
    private void setAdapter(List<MoneyBean> list) {
        if (moneySelectGridAdapter == null) {
            moneySelectGridAdapter = new MoneySelectGridAdapter(this, list);
            moneyGrid.setAdapter(moneySelectGridAdapter);
        } else {
            moneySelectGridAdapter.setList(list);
            moneySelectGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Keeps a single selection. For example, tapping position 2 of four entries sets click
        // only on index 2 and copies its amount, id and gift into the fields read by both order
        // requests.
        for (int i = 0; i < list.size(); i++) {
            if (i == position) {
                list.get(i).setClick(true);
                money = list.get(i).getAmount();
                amountId = list.get(i).getId();
                giveMoney = list.get(i).getGift();
            } else {
                list.get(i).setClick(false);
            }
        }
        // Redraws the grid so the new checked state shows.
        setAdapter(list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.wechat_select_image:
                // payMode and the imageSelect index use different numbers: WeChat is mode 2 with
                // image 1, and Alipay is mode 1 with image 0.
                payMode = 2;
                imageSelect(1);
                break;
            case R.id.paypal_select_image:
                payMode = 1;
                imageSelect(0);
                break;
            case R.id.recharge_agreement_text_click://充值协议
                Intent intent1 = new Intent(this, UserGuideWebActivity.class);
                // The type and title extras are what UserGuideWebActivity receives to show the
                // agreement page.
                intent1.putExtra("type", 2);
                intent1.putExtra("title", getResources().getString(R.string.top_up_agreement));
                startActivity(intent1);
                break;
            case R.id.confirm_prepaid_phone_btn:
                // Only modes 1 and 2 start a payment; any other payMode makes the confirm button
                // do nothing.
                if (payMode == 1) {
                    requestZhiFuBaoOrderInformation();
                } else if (payMode == 2) {
                    requestWeiXinOrderInformation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Written by the Alipay order response and read on the payment thread; each new order
     * overwrites it.
     */
    private String orderInfo = null;
    /**
     * 请求支付宝订单信息
     */
    private void requestZhiFuBaoOrderInformation() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.rental.example:8088/RentBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40002");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "3");
        // Amount and amountId are taken from the current grid selection when the button is
        // pressed.
        map.put("amount", money);
        map.put("amountId", amountId);
        Call<JSONObject> call = retrofit.create(PersonalService.class).getZhiFuBaoOrderInformation(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->" + "jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        // The "data" string is passed unchanged to payV2 as the order.
                        orderInfo = retJson.getString("data");
                        // PayTask.payV2 blocks until the user finishes in the Alipay flow, so it
                        // runs on its own thread. The result map travels back through myHandler to
                        // the main thread.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                if (orderInfo != null) {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(RechargeActivity.this);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(orderInfo, true);

                                    // obtainMessage sets myHandler as the target, so sendToTarget
                                    // delivers the result on the handler's thread.
                                    Message msg = myHandler.obtainMessage();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    msg.sendToTarget();
                                }
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        CommonUtils.onFailure(RechargeActivity.this, code, TAG);
                        // For this code the server's "error" text is also logged, after the shared
                        // failure handling.
                        if (code == 40001) {
                            Log.i(TAG, "-------pay-error------>" + retJson.getString("error"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * The no-argument constructor binds the Handler to the looper of the thread that builds the
     * activity, so handleMessage runs on the main thread where the next request and its dialog
     * start.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    Log.i(TAG, "====支付宝返回支付结果信息====" + result.toString());
                    // Only resultStatus "9000" goes on to the server report. Every other status is
                    // logged and nothing else happens.
                    String status = result.get("resultStatus");
                    Log.i(TAG, "====支付状态====status=" + status);
                    if ("9000".equals(status)) {//支付成功
                        Log.i(TAG, "][][][][][][][][][][][" + result.get("result"));
                        // The SDK's "result" string is forwarded unchanged as the "result"
                        // parameter.
                        requestZhiFuBaoResult(result.get("result"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付成功后将成功信息上传到服务器
     */
    private void requestZhiFuBaoResult(String result) {
        // Uses the scalars converter because the server answers with a plain string rather than
        // JSON.
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.rental.example:8088/RentBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40005");
        map.put("token", sp.getString("token", "null"));
        map.put("result", result);
        Call<String> call = retrofit.create(PersonalService.class).getZhiFuBaoPayResult(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                String result = response.body();
                Log.i(TAG, "------支付宝支付结果：" + "result = " + result);
                // "success" triggers the broadcast and finish, and "failure" is only logged. Any
                // other body does nothing, since the dialog was already dismissed.
                if ("success".equals(result)) {
                    Log.i(TAG, "------支付宝支付成功");
                    Intent intent = new Intent();
                    intent.setAction("recharge_success");
                    // BigDecimal adds the decimal strings exactly: money "50" and giveMoney "10"
                    // give "60". A non-numeric string would throw NumberFormatException.
                    BigDecimal b1 = new BigDecimal(money);
                    BigDecimal b2 = new BigDecimal(giveMoney);
                    intent.putExtra("money", b1.add(b2).toString());
                    sendBroadcast(intent);
                    // The activity closes only after the broadcast has been sent.
                    finish();
                } else if ("failure".equals(result)) {
                    Log.i(TAG, "------支付宝支付失败！！");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * 向服务器请求微信订单信息
     */
    private void requestWeiXinOrderInformation() {
        // Uses the scalars converter because the WeChat order comes back as XML text, parsed
        // below.
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.rental.example:8088/RentBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "40002");
        map.put("token", sp.getString("token", "null"));
        map.put("payType", "2");
        map.put("amount", money);
        map.put("amountId", amountId);
        Call<String> call = retrofit.create(PersonalService.class).getWeiXinOrderInformation(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                RequestDialog.dismiss(RechargeActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->" + "xml=" + response.body());
                try {
                    // Walks the pull-parser events. At each START_TAG whose name is known, the
                    // element's text is stored in the WeiXinBean singleton.
                    XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                    xmlPullParser.setInput(new StringReader(response.body()));
                    int event = xmlPullParser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        // getName is null for text events, so each comparison puts the literal
                        // first and avoids a NullPointerException.
                        String nodeName = xmlPullParser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if ("appid".equals(nodeName)) {
                                    // nextText leaves the parser on the matching END_TAG; the
                                    // next() call at the bottom of the loop then moves past it.
                                    WeiXinBean.getInstance().setAppid(xmlPullParser.nextText());
                                }
                                if ("noncestr".equals(nodeName)) {
                                    WeiXinBean.getInstance().setNoncestr(xmlPullParser.nextText());
                                }
                                if ("package".equals(nodeName)) {
                                    WeiXinBean.getInstance().setPackageValue(xmlPullParser.nextText());
                                }
                                if ("partnerid".equals(nodeName)) {
                                    WeiXinBean.getInstance().setPartnerid(xmlPullParser.nextText());
                                }
                                if ("prepayid".equals(nodeName)) {
                                    WeiXinBean.getInstance().setPrepayid(xmlPullParser.nextText());
                                }
                                if ("timestamp".equals(nodeName)) {
                                    WeiXinBean.getInstance().setTimestamp(xmlPullParser.nextText());
                                }
                                if ("tradeNo".equals(nodeName)) {
                                    WeiXinBean.getInstance().setTradeNo(xmlPullParser.nextText());
                                }
                                if ("sign".equals(nodeName)) {
                                    WeiXinBean.getInstance().setSign(xmlPullParser.nextText());
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                // When the closing xml element is reached, all parsed fields are
                                // logged together.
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
                        event = xmlPullParser.next();
                    }
                    // The fields are read from the singleton, so any tag missing from this
                    // response keeps the value from an earlier parse. Sending through
                    // WelcomeActivity.api starts the WeChat flow, and this activity only learns of
                    // success from the "wei_xin_recharge_pay_success" broadcast.
                    PayReq payReq = new PayReq();
                    //应用ID
                    payReq.appId = WeiXinBean.getInstance().getAppid();
                    //商户号
                    payReq.partnerId = WeiXinBean.getInstance().getPartnerid();
                    //预支付交易会话ID
                    payReq.prepayId = WeiXinBean.getInstance().getPrepayid();
                    //扩展字段
                    payReq.packageValue = WeiXinBean.getInstance().getPackageValue();
                    //随机字符串
                    payReq.nonceStr = WeiXinBean.getInstance().getNoncestr();
                    //时间戳
                    payReq.timeStamp = WeiXinBean.getInstance().getTimestamp();
                    //签名字符串
                    payReq.sign = WeiXinBean.getInstance().getSign();
                    // 将请求发送到微信
                    WelcomeActivity.api.sendReq(payReq);
                } catch (XmlPullParserException e) {
                    // A parse error skips the PayReq entirely, so no payment starts and the
                    // failure is only printed.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                RequestDialog.dismiss(RechargeActivity.this);
                CommonUtils.serviceError(RechargeActivity.this, t);
            }
        });
    }

    /**
     * Index 0 checks the Alipay image and unchecks WeChat, and index 1 does the reverse. Any other
     * index leaves both images as they are.
     */
    private void imageSelect(int index) {
        switch (index) {
            case 0://支付宝
                zhiFuBao.setImageResource(R.drawable.pay_check);
                weChat.setImageResource(R.drawable.pay_uncheck);
                break;
            case 1:
                zhiFuBao.setImageResource(R.drawable.pay_uncheck);
                weChat.setImageResource(R.drawable.pay_check);
                break;
            default:
                break;
        }
    }

    /**
     * Reads money and giveMoney when the broadcast arrives, so the amount credited is whatever
     * entry is selected at that moment.
     */
    private class PayBroad extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("wei_xin_recharge_pay_success".equals(intent.getAction())) {
                Intent intent1 = new Intent();
                intent1.setAction("recharge_success");
                // Computes the same amount-plus-gift sum as the Alipay success path, so listeners
                // of "recharge_success" receive one format.
                BigDecimal b1 = new BigDecimal(money);
                BigDecimal b2 = new BigDecimal(giveMoney);
                intent1.putExtra("money", b1.add(b2).toString());
                sendBroadcast(intent1);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the payBroad that registerBraod added, so the receiver does not outlive the
        // activity.
        super.onDestroy();
        //解除广播
        unregisterReceiver(payBroad);
    }
}
