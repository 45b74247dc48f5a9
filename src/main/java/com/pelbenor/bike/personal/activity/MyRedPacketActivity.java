/*
 * Shows the user's red packet balance and withdrawal terms, fetched once when the screen is built,
 * and routes taps to going back, a guide page or a withdrawal dialog. init must run before
 * initView, because initView starts requestMyPackage, which reads the token from the preferences
 * that init opens. The request runs asynchronously. Its callback hides the loading dialog and
 * fills the two text views, while errors go through CommonUtils. The withdrawal dialog's two
 * buttons either close this screen or replace it with the wallet screen.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.bean.ReadPackageBean;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.CustomDialog;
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

public class MyRedPacketActivity extends BaseActivity {
    private static final String TAG = "MyRedPacketActivity";
    private TextView textClick;
    private TextView money;
    private TextView withdrawDepositDescription;
    /**
     * Preferences file "save_name", opened in init; the login token for each request is read from
     * it.
     */
    private SharedPreferences sp;

    @Override
    protected int getContentViewId() {
        return R.layout.my_red_packet_activity;
    }

    @Override
    protected void init() {
        // Must be set before requestMyPackage runs from initView, since that method reads the
        // token through sp.
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        money = (TextView)findViewById(R.id.my_money_text);
        textClick = (TextView)findViewById(R.id.red_packet_text_click);
        // The activity itself is the click listener; onClick tells the three views apart by id.
        textClick.setOnClickListener(this);
        withdrawDepositDescription = (TextView)findViewById(R.id.withdraw_deposit_description);
        findViewById(R.id.withdraw_deposit_btn).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);

        // Fired after all views are bound, because the callback writes into money and
        // withdrawDepositDescription.
        requestMyPackage();
    }

    /**
     * Posts one request carrying requestType and token, then shows the result. A loading dialog is
     * shown here and dismissed on both the success and the failure path.
     */
    private void requestMyPackage(){
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/Bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20013");
        // If no token is saved, the literal text "null" is sent, so the field is never absent from
        // the request.
        map.put("token", sp.getString("token", "null"));

        retrofit.create(PersonalService.class).getMyReadPackage(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyRedPacketActivity.this);
                // A response with no body is turned into an HttpException and passed to onFailure,
                // so both paths end in the same error handling.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();

                try {
                    // Only code 200 fills the views. Any other code is handed to
                    // CommonUtils.onFailure, and the views keep their layout text.
                    int code = retJson.getInt("code");
                    if(code == 200){
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        // The "data" object is turned back into a string so that Gson can map it
                        // onto ReadPackageBean.
                        ReadPackageBean readPackageBean = gson.fromJson(jsonObject.toString(), ReadPackageBean.class);
                        money.setText(readPackageBean.getAmount());

                        // The format string takes two arguments in this order: the minimum amount
                        // first, then the cash count.
                        String description = String.format(getResources().getString(R.string.withdrawal_instructions)
                                , readPackageBean.getMinAmount(), readPackageBean.getCashCount());

                        withdrawDepositDescription.setText(description);
                    }else{
                        CommonUtils.onFailure(MyRedPacketActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(MyRedPacketActivity.this);
                CommonUtils.serviceError(MyRedPacketActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;

            // Opens the guide web page; the type 6 and title extras are passed to
            // UserGuideWebActivity.
            case R.id.red_packet_text_click:
                Intent intent = new Intent(this, UserGuideWebActivity.class);
                intent.putExtra("type", 6);
                intent.putExtra("title", getResources().getString(R.string.a_red_envelope_strategy));
                startActivity(intent);
                break;

            case R.id.withdraw_deposit_btn:
                // Confirm only closes this screen. Cancel, labelled as the wallet below, opens
                // MyWalletActivity and then closes this one.
                CustomDialog customDialog = new CustomDialog(this, new CustomDialog.ConfirmBtn() {
                    @Override
                    public void confirmClick(View view) {
                        finish();
                    }
                }, new CustomDialog.CancelBtn() {
                    @Override
                    public void cancelClick(View view) {
                        startActivity(new Intent(MyRedPacketActivity.this, MyWalletActivity.class));
                        finish();
                    }
                });

                // Message and button labels are set after both callbacks are wired; the cancel
                // button carries the wallet label.
                customDialog.setDialogMessage(getResources().getString(R.string.withdraw_deposit_success));
                customDialog.setConfirmText(getResources().getString(R.string.ConfirmText));
                customDialog.setCancelText(getResources().getString(R.string.my_wallet));
                break;
        }
    }
}
