/*
 * Offers an optional invitation-code step after registration and then goes to MainActivity. Submit
 * rejects a blank code, otherwise sends it with the saved token. It moves on only when the server
 * answers code 200 with data "1". Skip moves on at once, while back just closes this screen
 * without opening MainActivity.
 */
package com.pelbenor.bike.login.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;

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
 * 注册成功页面
 */

public class RegisterSuccessActivity extends BaseActivity{
    private static final String TAG = "RegisterSuccessActivity";
    private EditText invitationCodeEdit;
    private SharedPreferences sp;
    /**
     * Trimmed text of the edit box, set on submit and read by submitInvitationCode.
     */
    private String invitationCode;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_register_success;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        invitationCodeEdit = (EditText) findViewById(R.id.invitation_code_edit);
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.register_submit_bt).setOnClickListener(this);
        findViewById(R.id.register_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
            case R.id.register_submit_bt:
                // Because of the trim, a code of only spaces counts as empty and shows the
                // not_null hint instead of sending a request.
                invitationCode = invitationCodeEdit.getText().toString().trim();
                if(TextUtils.isEmpty(invitationCode)){
                    CommonUtils.hintDialog(this,getResources().getString(R.string.not_null));
                }else {
                    submitInvitationCode();
                }
                break;
            case R.id.register_skip:
                // finish removes this screen, so back from MainActivity does not return to it.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
        }
    }
    /**
     * Sends requestType 20007 with the token and code; both callbacks dismiss the progress dialog.
     * Under code 200, any data other than "1" is only logged, leaving the user here to retry or
     * skip. Other codes go to CommonUtils.onFailure.
     */
    private void submitInvitationCode() {
        RequestDialog.show(this);
        Map<String,String> map = new HashMap<>();
        map.put("requestType","20007");
        map.put("token",sp.getString("token","null"));
        map.put("code",invitationCode);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://bike-api.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        retrofit.create(LoginService.class).friendInvitationCode(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RegisterSuccessActivity.this);
                // An empty body is reported through onFailure as an HttpException.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if(code == 200){
                        String result = retJson.getString("data");
                        if("1".equals(result)){
                            startActivity(new Intent(RegisterSuccessActivity.this, MainActivity.class));
                            finish();
                        }else {
                            Log.i(TAG,"提交失败！！！");
                        }
                    }else {
                        CommonUtils.onFailure(RegisterSuccessActivity.this,code,TAG);
                    }
                } catch (JSONException e) {
                    // A reply missing code or data ends here with no navigation.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RegisterSuccessActivity.this);
                CommonUtils.serviceError(RegisterSuccessActivity.this,t);
            }
        });
    }
}
