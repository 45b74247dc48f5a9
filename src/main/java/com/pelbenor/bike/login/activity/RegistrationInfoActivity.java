/*
 * Collects a rider's name, ID number, password and region for real-name registration, checks them,
 * and sends them to the server. The region cannot be typed in usefully: it is picked in
 * RegionActivity, started for a result, and onActivityResult stores the chosen RegionBean and
 * shows its name. Submitting needs every field filled, a valid ID number and a picked region, then
 * uploadUserInfo posts the form with the saved token. On success the "save_name" preferences get
 * the new token, and the deposit amount decides whether the next screen is the membership page or
 * the success page.
 */
package com.pelbenor.bike.login.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.login.Bean.RegionBean;
import com.pelbenor.bike.login.Bean.RegistrationBean;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.pelbenor.bike.utils.VerificationIdCard;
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
 * 注册个人信息输入
 */
public class RegistrationInfoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "====regInfoActivity====";
    /**
     * These are read again and filled on each register click, then used by uploadUserInfo, so the
     * upload always sends what was on screen at that click.
     */
    private EditText etSurname, etIdCard, etPassword, etRegion;
    private SharedPreferences sp;
    private String surName, idCard, password, region;
    /**
     * Set only in onActivityResult; null means no region has been picked yet, which blocks
     * submission and makes RegionActivity get index -1.
     */
    private RegionBean regionBean = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_info);
        init();
        initView();
        // Keeps the keyboard closed when the screen opens until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void init() {
        // This store holds the token sent with the upload and is rewritten when registration
        // succeeds.
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
    }

    private void initView() {
        etSurname = (EditText) findViewById(R.id.et_surname);
        etIdCard = (EditText) findViewById(R.id.et_id_card);
        etPassword = (EditText) findViewById(R.id.et_password);
        etRegion = (EditText) findViewById(R.id.et_region);


        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.register_region_add_image).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_register:
                // A new validator is made on each click; only isValidatedAllIdcard is used.
                VerificationIdCard verificationIdCard = new VerificationIdCard();
                //验证姓名
                surName = etSurname.getText().toString();
                //验证身份证
                idCard = etIdCard.getText().toString();
                //验证密码
                password = etPassword.getText().toString();
                //验证地区
                region = etRegion.getText().toString();
                // Any one empty field, region text included, leads to the not_null hint and no
                // request.
                if (!(TextUtils.isEmpty(surName) || TextUtils.isEmpty(idCard) || TextUtils.isEmpty(password) ||
                        TextUtils.isEmpty(region))) {
                    // Breaking here leaves the switch, so an invalid ID number stops the upload.
                    if (!verificationIdCard.isValidatedAllIdcard(idCard)) {
                        CommonUtils.hintDialog(this, getResources().getString(R.string.id_card_is_not_correct));
                        break;
                    }
                    // The region box can hold text while regionBean is still null, so a picked
                    // region is checked on its own.
                    if (regionBean == null) {
                        CommonUtils.hintDialog(this, getResources().getString(R.string.register_please_click_add_region));
                        break;
                    }
                    uploadUserInfo();
                } else {
                    CommonUtils.hintDialog(this,getResources().getString(R.string.not_null));
                }
                break;
            case R.id.register_region_add_image:
                Intent intent = new Intent(this, RegionActivity.class);
                // The last picked region's index is passed so RegionActivity can start from it; -1
                // means nothing was picked.
                if (regionBean != null) {
                    intent.putExtra("index", regionBean.getIndex());
                } else {
                    intent.putExtra("index", -1);
                }
                // The chosen region comes back through onActivityResult, matched by this request
                // code.
                startActivityForResult(intent, RegionActivity.REQUEST_CODE);
                break;
        }
    }


    //上传认证信息
    private void uploadUserInfo() {
        Log.i(TAG, "uploadUserInfo: 上传信息");
        // The progress dialog is dismissed in both onResponse and onFailure.
        RequestDialog.show(this);
        // A Retrofit instance is built for each upload, sharing RetrofitHttp.client and using the
        // JSON converter so the body arrives as a JSONObject.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20005");
        // If no token was ever saved, the literal string "null" is sent.
        map.put("token", sp.getString("token", "null"));
        map.put("firstName", surName);
        map.put("lastName", surName);
        map.put("idcard", idCard);
        map.put("email", "email");
        //添加密码
        map.put("password", CommonUtils.md5(password));
        //添加所在地区
        map.put("address", "address");
        //添加邮编
        map.put("zipCode", "zipCode");
        //添加国籍
        map.put("counTry", "country");
        // regionBean cannot be null here because onClick checks it before calling this method.
        map.put("cityId", regionBean.getId());
        map.put("type", "1");

        LoginService service = retrofit.create(LoginService.class);
        Call<JSONObject> call = service.autonymRegister(map);
        // On Android, Retrofit delivers these callbacks on the main thread, so they can touch
        // views and start activities directly.
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, final Response<JSONObject> response) {
                RequestDialog.dismiss(RegistrationInfoActivity.this);
                // A missing body, as with an error status, is passed to onFailure so it gets the
                // same error display.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->responseCode=" + response.code());
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    // Only code 200 reads the data object; any other code goes to
                    // CommonUtils.onFailure.
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        RegistrationBean registrationBean = gson.fromJson(jsonObject.toString(), RegistrationBean.class);
                        // A result of "1" means the server accepted the registration; any other
                        // value is only logged and the user stays on this screen.
                        if ("1".equals(registrationBean.getResult())) {
                            SharedPreferences.Editor editor = sp.edit();
                            // The saved password is removed, and the token is replaced only when
                            // the server sends a non-empty one, so an empty token keeps the old
                            // one.
                            editor.remove("password");
                            if (!TextUtils.isEmpty(registrationBean.getToken())) {
                                editor.putString("token", registrationBean.getToken());
                            }
                            // commit writes at once, before this activity finishes and the next
                            // screen reads the token.
                            editor.commit();
                            // The deposit string picks the next screen: "99" parses to 99.0, which
                            // is above 0, so MembershipActivity opens with money 99.0; "0" opens
                            // RegisterSuccessActivity.
                            double money = Double.parseDouble(registrationBean.getDeposit());
                            if (money > 0) {
                                Log.i(TAG, ">>>>>>>>>>" + registrationBean.getResult() + "-----" + money);
                                //跳转到会员
                                Intent intent = new Intent(RegistrationInfoActivity.this, MembershipActivity.class);
                                intent.putExtra("money", money);
                                startActivity(intent);
                                finish();
                            } else {
                                startActivity(new Intent(RegistrationInfoActivity.this, RegisterSuccessActivity.class));
                                finish();
                            }
                        } else {
                            Log.i(TAG, "======上传失败!!!");
                        }
                    }else{
                        CommonUtils.onFailure(RegistrationInfoActivity.this,code,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RegistrationInfoActivity.this);
                CommonUtils.serviceError(RegistrationInfoActivity.this,t);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A region is taken only when both codes match and data is present; the "regionBean" extra
        // becomes the picked region, and its name is shown in the region box.
        if (requestCode == RegionActivity.REQUEST_CODE && resultCode == RegionActivity.RESULT_CODE && data != null) {
            regionBean = (RegionBean) data.getSerializableExtra("regionBean");
            etRegion.setText(regionBean.getName());
        }
    }
}
