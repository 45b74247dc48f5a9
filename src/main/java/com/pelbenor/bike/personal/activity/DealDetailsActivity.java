/*
 * Shows one transaction, which the caller passes in the intent as a serialized
 * TransactionDetailBean. initView binds the views and calls setViewData, which fills in the
 * number, date, type, amount and a payment-result icon and text from that bean. For type "1"
 * transactions it also shows the trip-details link and fetches a DealDetailsBean from the server.
 * onClick forwards whatever that request stored in dealDetailsBean to TripDetailActivity. The
 * recharge button opens RechargeActivity.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.bean.DealDetailsBean;
import com.pelbenor.bike.personal.bean.TransactionDetailBean;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 类的功能描述：交易详情
 */
public class DealDetailsActivity extends BaseActivity {
    private static final String TAG = "DealDetailsActivity";

    /**
     * Holds the login token under "token"; requestDealDetails sends the text "null" when it is
     * absent.
     */
    private SharedPreferences sp;

    /**
     * Set once in init from the "transactionDetailBean" extra. When it is null, setViewData leaves
     * every view as laid out and no request is made.
     */
    private TransactionDetailBean transactionDetailBean;

    // 编号
    private TextView indentNumber;

    // 日期
    private TextView date;

    // 类型
    private TextView indentType;

    // 行程详情
    private TextView runDetails;

    // 充值金额 / 支出金额
    private TextView indentMoney;

    // 金额
    private TextView money;

    // 支付结果图标
    private ImageView dealDetailsImage;

    // 支付结果文字
    private TextView imageText;

    // 交易详情
    private DealDetailsBean dealDetailsBean;

    @Override
    protected int getContentViewId() {
        return R.layout.deal_details_activity;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        // The cast expects the caller to have put a TransactionDetailBean under this key;
        // getSerializableExtra returns null when the key is missing.
        transactionDetailBean = (TransactionDetailBean) getIntent().getSerializableExtra("transactionDetailBean");
    }

    @Override
    protected void initView() {
        indentNumber = (TextView) findViewById(R.id.deal_details_indent_number);
        date = (TextView) findViewById(R.id.deal_details_date);
        indentType = (TextView) findViewById(R.id.deal_details_indent_type);
        runDetails = (TextView) findViewById(R.id.deal_details_run_details);
        // The click handler is attached even though setViewData hides this view for every type
        // except "1".
        runDetails.setOnClickListener(this);
        indentMoney = (TextView) findViewById(R.id.deal_details_indent_money);
        money = (TextView) findViewById(R.id.deal_details_money_text);
        dealDetailsImage = (ImageView) findViewById(R.id.deal_details_image);
        imageText = (TextView) findViewById(R.id.deal_details_image_text);
        this.findViewById(R.id.recharge_btn).setOnClickListener(this);
        this.findViewById(R.id.imb_back).setOnClickListener(this);
        // Runs after all the views are bound, because setViewData writes to each of them and may
        // start the network request.
        setViewData();
    }

    /**
     * 获取交易详情
     */
    private void requestDealDetails() {
        RequestDialog.dismiss(this);
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://app.rental.example:8088/bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "30015");
        map.put("token", sp.getString("token", "null"));
        // Reads the id from transactionDetailBean, so this method relies on setViewData having
        // already checked that the bean is not null.
        map.put("id", transactionDetailBean.getId());
        Log.i(TAG, "========" + transactionDetailBean.getId());
        PersonalService personalService = retrofit.create(PersonalService.class);
        personalService.getDealDetails(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(DealDetailsActivity.this);
                // A missing body is routed to onFailure so the same error message is shown as for
                // a network error.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        // On code 200 the "data" object is converted with Gson and kept for the
                        // trip-details click; nothing on this screen is updated from it.
                        JSONObject jsonObject = (JSONObject) retJson.get("data");
                        dealDetailsBean = gson.fromJson(jsonObject.toString(), DealDetailsBean.class);
                    } else {
                        // Other codes are handed to CommonUtils.onFailure, and dealDetailsBean
                        // keeps its previous value, which is null on the first load.
                        CommonUtils.onFailure(DealDetailsActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A JSON error is only printed; unlike the HTTP failure path, the user sees no
                    // message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(DealDetailsActivity.this);
                CommonUtils.serviceError(DealDetailsActivity.this, t);
            }
        });
    }

    /**
     * 显示交易详情
     */
    private void setViewData() {
        if (transactionDetailBean != null) {
            // The id is shown after the number label; the same id is the key that
            // requestDealDetails sends.
            indentNumber.setText(getResources().getString(R.string.deal_number) + transactionDetailBean.getId());
            date.setText(transactionDetailBean.getDate());
            indentType.setText(getResources().getString(R.string.deal_type) + transactionDetailBean.getTypeStr());

            // Only type "1" reveals the trip-details link and triggers the detail request; every
            // other type hides the link and never calls the server.
            if ("1".equals(transactionDetailBean.getType())) {
                runDetails.setVisibility(View.VISIBLE);
                requestDealDetails();
            } else {
                runDetails.setVisibility(View.GONE);
            }

            // Type "2" labels the amount as a recharge; every other type, including "1", uses the
            // expenditure label.
            if ("2".equals(transactionDetailBean.getType())) {
                indentMoney.setText(getResources().getString(R.string.recharge_money));
            } else {
                indentMoney.setText(getResources().getString(R.string.expenditure_money));
            }
            // The amount is shown as the bean returns it with the unit string appended, so "5"
            // becomes "5" followed by R.string.unit.
            money.setText(transactionDetailBean.getAmount() + getResources().getString(R.string.unit));

            // Both fields are compared as strings. A null or unlisted value matches no branch
            // below and leaves the icon and text as laid out.
            String payWay = transactionDetailBean.getWay();
            String payState = transactionDetailBean.getStatus();

            // 充值/支付 方式 1 余额, 2 微信, 3 支付宝, 8 扣款, 9 红包扣款
            if ("1".equals(payWay)) {
                // For balance payments the icon follows the state: "0" shows the failure icon and
                // "1" the money icon; any other state changes nothing.
                if ("0".equals(payState)) {
                    dealDetailsImage.setImageResource(R.drawable.pay_fail);
                    imageText.setText(getResources().getString(R.string.pay_fail));
                } else if ("1".equals(payState)) {
                    dealDetailsImage.setImageResource(R.drawable.money_image);
                    imageText.setText(getResources().getString(R.string.pay_success));
                }
            } else if ("2".equals(payWay)) {
                // WeChat and Alipay keep their own icon whatever the state; only the text switches
                // between deal failure and deal success.
                dealDetailsImage.setImageResource(R.drawable.wx_image);
                if ("0".equals(payState)) {
                    imageText.setText(getResources().getString(R.string.deal_fail));
                } else if ("1".equals(payState)) {
                    imageText.setText(getResources().getString(R.string.deal_success));
                }
            } else if ("3".equals(payWay)) {
                dealDetailsImage.setImageResource(R.drawable.zfb_image);
                if ("0".equals(payState)) {
                    imageText.setText(getResources().getString(R.string.deal_fail));
                } else if ("1".equals(payState)) {
                    imageText.setText(getResources().getString(R.string.deal_success));
                }
            } else if ("8".equals(payWay)) {
                // Deductions, and red-package deductions below, follow the same icon pattern as
                // balance payments but with their own texts.
                if ("0".equals(payState)) {
                    dealDetailsImage.setImageResource(R.drawable.pay_fail);
                    imageText.setText(getResources().getString(R.string.deduction_fail));
                } else if ("1".equals(payState)) {
                    dealDetailsImage.setImageResource(R.drawable.money_image);
                    imageText.setText(getResources().getString(R.string.deduction_success));
                }
            } else if ("9".equals(payWay)) {
                if ("0".equals(payState)) {
                    dealDetailsImage.setImageResource(R.drawable.pay_fail);
                    imageText.setText(getResources().getString(R.string.red_package_deduction_fail));
                } else if ("1".equals(payState)) {
                    dealDetailsImage.setImageResource(R.drawable.money_image);
                    imageText.setText(getResources().getString(R.string.red_package_deduction_success));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.deal_details_run_details:
                Intent intent = new Intent(this, TripDetailActivity.class);
                intent.putExtra("type", 4);
                // Passes dealDetailsBean exactly as requestDealDetails left it, along with type 4.
                intent.putExtra("dealDetailsBean", dealDetailsBean);
                startActivity(intent);
                break;
            case R.id.recharge_btn:
                startActivity(new Intent(this, RechargeActivity.class));
                break;
            default:
                break;
        }
    }
}
