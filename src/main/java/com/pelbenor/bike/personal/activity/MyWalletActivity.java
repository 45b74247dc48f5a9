/*
 * Shows the wallet balance and deposit. Both are refreshed from the server when the screen is
 * built, and the balance is updated in place when a recharge broadcast arrives. init reads the
 * starting balance from the launching intent and registers MoneyBroadCast, which onDestroy
 * unregisters. initView shows the starting values and then fires requestMyMoney. Tapping the
 * deposit refund row opens a confirmation dialog whose confirm button calls requestDepositRefund,
 * and that reply either moves on to RefundSuccessActivity or shows a hint for its result. Recharge
 * opens only when the saved profile flag is "1".
 */
package com.pelbenor.bike.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.CustomDialog;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MyWalletActivity extends BaseActivity {
    private static final String TAG = "==MyWalletActivity==";
    /**
     * Broadcast action this screen listens for; MoneyBroadCast reads the recharged amount from the
     * "money" extra as a decimal string.
     */
    public static final String RECHARGE_SUCCESS="recharge_success";
    private TextView moneyText;
    private TextView depositText;
    private SharedPreferences sp;
    /**
     * Balance text for moneyText. It is overwritten by the intent extra in init and later by the
     * server's "amount".
     */
    private String money = "0";
    /**
     * Deposit text. It shows "0" plus the unit until a server reply carries "deposit".
     */
    private String deposit = "0";
    private MoneyBroadCast moneyBroadCast;

    @Override
    protected int getContentViewId() {
        return R.layout.my_wallet_activity;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        // The caller's "money" extra is shown at once, before the server balance arrives.
        money = getIntent().getStringExtra("money");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECHARGE_SUCCESS);
        moneyBroadCast = new MoneyBroadCast();
        // Registered here and unregistered in onDestroy, tying the receiver to this activity's
        // lifetime.
        CommonUtils.registerReceiver(this, moneyBroadCast, intentFilter);

    }

    @Override
    protected void initView() {
        moneyText = (TextView)findViewById(R.id.my_wallet_text);
        moneyText.setText(money);

        depositText = (TextView)findViewById(R.id.my_wallet_deposit_text);
        // The unit string is appended to the deposit but not to the balance.
        depositText.setText(deposit + getResources().getString(R.string.unit));

        findViewById(R.id.recharge_btn).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.transaction_detail_layout).setOnClickListener(this);
        findViewById(R.id.the_deposit_refund_layout).setOnClickListener(this);

        // Called after moneyText and depositText are bound, since the callback writes into both.
        requestMyMoney();
    }

    /**
     * Fetches balance and deposit. Each value is applied only if the "data" object has that key,
     * so a missing key keeps the value already shown.
     */
    private void requestMyMoney(){
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20019");
        map.put("token", sp.getString("token", "null"));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/Bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        retrofit.create(PersonalService.class).getMyMoney(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyWalletActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();

                try {
                    int code = retJson.getInt("code");
                    if(code == 200){
                        // "data" is read as an object holding the optional "amount" and "deposit"
                        // strings.
                        JSONObject jsonObject = (JSONObject)retJson.get("data");

                        if(jsonObject.has("amount")){
                            money = jsonObject.getString("amount");
                            moneyText.setText(money);
                        }

                        if(jsonObject.has("deposit")){
                            deposit = jsonObject.getString("deposit");
                            depositText.setText(deposit + getResources().getString(R.string.unit));
                        }
                    }else{
                        CommonUtils.onFailure(MyWalletActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyWalletActivity.this);
                CommonUtils.serviceError(MyWalletActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;

            case R.id.recharge_btn:
                // Recharge opens only when the saved "sp_is_complete_info" flag is exactly "1". A
                // missing flag reads as the text "null" and shows the hint instead.
                if("1".equals(sp.getString("sp_is_complete_info", "null"))){
                    startActivity(new Intent(this, RechargeActivity.class));
                }else{
                    CommonUtils.hintDialog(this, getResources().getString(R.string.complete_personal_information));
                }
                break;

            case R.id.transaction_detail_layout:
                startActivity(new Intent(this, TransactionDetailActivity.class));
                break;

            case R.id.the_deposit_refund_layout:
                // Only the confirm button acts, by starting the refund request; cancel just closes
                // the dialog.
                CustomDialog customDialog = new CustomDialog(this, new CustomDialog.ConfirmBtn() {
                    @Override
                    public void confirmClick(View view) {
                        requestDepositRefund();
                    }
                }, new CustomDialog.CancelBtn() {
                    @Override
                    public void cancelClick(View view) {

                    }
                });

                customDialog.setDialogMessage(getResources().getString(R.string.deposit_refund_description));
                customDialog.setConfirmText(getResources().getString(R.string.deposit_refund));
                customDialog.setCancelText(getResources().getString(R.string.cancel));
                break;
        }
    }

    /**
     * Asks the server to refund the deposit. The reply's code, and for code 200 its "data" value,
     * pick one of several outcomes.
     */
    private void requestDepositRefund(){
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20011");
        map.put("token", sp.getString("token", "null"));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/Bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        retrofit.create(PersonalService.class).depositRefund(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyWalletActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG , "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();

                try {
                    int code = retJson.getInt("code");
                    if(code == 200){
                        // Within code 200, "data" is a result string: "1" moves to the success
                        // screen, "2" and "3" show hints, and anything else is only logged.
                        String result = retJson.getString("data");

                        if("1".equals(result)){
                            String dealDay = "";

                            // "dealDay" is read from the top level of the reply, not from "data",
                            // and defaults to an empty string.
                            if(retJson.has("dealDay")){
                                dealDay = retJson.getString("dealDay");
                            }

                            Intent intent = new Intent(MyWalletActivity.this, RefundSuccessActivity.class);
                            intent.putExtra("dealDay", dealDay);
                            startActivity(intent);
                            // This screen finishes after the success screen starts, so going back
                            // skips the wallet.
                            finish();
                        }else if("2".equals(result)){
                            CommonUtils.hintDialog(MyWalletActivity.this, getResources().getString(R.string.not_pay_the_deposit));
                        }else if("3".equals(result)){
                            CommonUtils.hintDialog(MyWalletActivity.this, getResources().getString(R.string.in_the_application));
                        }else{
                            Log.i(TAG, "---->申请失败！！！！");
                        }
                    }else if(code == 30009){
                        CommonUtils.hintDialog(MyWalletActivity.this, getResources().getString(R.string.unpaid_orders));
                    }else if(code == 30001){
                        CommonUtils.hintDialog(MyWalletActivity.this, getResources().getString(R.string.bicycle_is_in_use));
                    }
                    else {
                        CommonUtils.onFailure(MyWalletActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyWalletActivity.this);
                CommonUtils.serviceError(MyWalletActivity.this, t);
            }
        });
    }

    /**
     * Adds a recharged amount to the balance on screen without another request. It uses BigDecimal
     * so that decimal strings add exactly.
     */
    private  class MoneyBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(RECHARGE_SUCCESS.equals(intent.getAction())){
                String addMoney = intent.getStringExtra("money");
                // The text currently on screen, not the money field, is the base of the sum.
                String wornMoney=moneyText.getText().toString();
                if (TextUtils.isEmpty(wornMoney)) { // no balance shown yet: the server's one holds the recharge
                    requestMyMoney();
                    return;
                }
                // Both strings are parsed as plain decimal numbers.
                BigDecimal addValue = new BigDecimal(addMoney);
                BigDecimal wornValue = new BigDecimal(wornMoney);
                // Example: a shown "12.50" plus an added "20" gives "32.50", because BigDecimal
                // keeps the larger scale of the two.
                moneyText.setText(addValue.add( wornValue).toString());


            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made through CommonUtils in init.
        unregisterReceiver(moneyBroadCast);
    }
}
