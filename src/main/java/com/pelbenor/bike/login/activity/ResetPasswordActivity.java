/*
 * Sets a new password after the user has been verified elsewhere; the token and phone number come
 * in the starting intent. The two entries are trimmed and must be non-empty and equal before
 * submitPassword sends the MD5 of the new password with request type 20022. When the server
 * answers code 200 with data "1", a "reset_password_success" broadcast restricted to this app
 * carries the phone and the new plain password, and the screen closes.
 */
package com.pelbenor.bike.login.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.service.LoginService;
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
 * 类描述：重置密码页面
 */

public class ResetPasswordActivity extends BaseActivity {

    private static final String TAG = "ResetPasswordActivity";
    private EditText oneEt;
    private EditText twoEt;
    /**
     * Filled in init from the starting intent's "token" extra and sent unchanged with the reset
     * request; it stays null if the extra is absent.
     */
    private String token;
    /**
     * Only passed on in the success broadcast, never sent to the server.
     */
    private String phone;

    @Override
    protected int getContentViewId() {
        return R.layout.reset_password_activity;
    }

    @Override
    protected void init() {
        token = getIntent().getStringExtra("token");
        phone = getIntent().getStringExtra("phone");
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.reset_password_btn).setOnClickListener(this);
        oneEt = (EditText) findViewById(R.id.reset_password_et);
        twoEt = (EditText) findViewById(R.id.reset_password_et_two);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.reset_password_btn:
                String one = oneEt.getText().toString().trim();
                String two = twoEt.getText().toString().trim();
                // Both boxes are trimmed first, so "abc " and "abc" count as equal, and a box
                // holding only spaces counts as empty.
                if (!TextUtils.isEmpty(one) && !TextUtils.isEmpty(two)) {
                    // Mismatched entries only show the unlike toast; nothing is sent.
                    if (!one.equals(two))
                        Toast.makeText(this, getResources().getString(R.string.unlike), Toast.LENGTH_LONG).show();
                    else submitPassword(two);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void submitPassword(final String newPassword) {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20022");
        map.put("token", token);
        // The server gets the MD5 from CommonUtils.md5, while the broadcast below carries the text
        // as typed.
        map.put("password", CommonUtils.md5(newPassword));

        LoginService service = retrofit.create(LoginService.class);
        Call<JSONObject> call = service.resetNewPassword(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(ResetPasswordActivity.this);
                // A missing body is handed to onFailure, which dismisses the dialog and shows the
                // service error.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        // "data" is read as a plain string here, and "1" marks a successful reset.
                        String result = retJson.getString("data");
                        if ("1".equals(result)) {
                            Intent intent = new Intent();
                            intent.setAction("reset_password_success");
                            // Setting the package keeps this broadcast to receivers inside this
                            // app.
                            intent.setPackage(getPackageName());
                            intent.putExtra("phone", phone);
                            // The receiver gets the new password as typed, not hashed.
                            intent.putExtra("password", newPassword);
                            sendBroadcast(intent);
                            finish();
                        } else {
                            Log.i(TAG, "========重置失败！！！");
                        }
                    } else {
                        CommonUtils.onFailure(ResetPasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A bad reply also goes through onFailure, so the user sees an error instead
                    // of a silent stop.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(ResetPasswordActivity.this);
                CommonUtils.serviceError(ResetPasswordActivity.this, t);
            }
        });
    }
}
