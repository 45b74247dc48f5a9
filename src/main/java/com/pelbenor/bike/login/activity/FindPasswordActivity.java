/*
 * Starts a password reset by checking a phone number against an SMS verification code. The code
 * button checks the phone, requests a code and runs a 60-second countdown; a Timer posts its ticks
 * to handler so the button is updated on the UI thread. The next button checks both fields and
 * submits them through the login call with a different requestType. A 200 reply's data is taken as
 * a token and passed with the phone to ResetPasswordActivity, which replaces this screen.
 */
package com.pelbenor.bike.login.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FindPasswordActivity extends BaseActivity {
    private static final String TAG = "FindPasswordActivity";
    private EditText phoneEt;
    private EditText codeEt;
    private TextView codeBtn;
    /**
     * Both are read again on each click, so getVerificationCode and submitData use the values from
     * the latest click.
     */
    private String phone, code;

    private Timer timer;
    /**
     * Seconds left in the countdown; only the Timer thread reads and decrements it, and handler
     * receives copies in msg.obj.
     */
    private int count;

    /**
     * Runs on the main thread: what 1 shows the seconds left and keeps the button disabled, and 0
     * cancels the timer and restores the label. timer is set whenever 0 arrives, because 0 is only
     * sent after a countdown has started.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int count = (int) msg.obj;
                    codeBtn.setText(count + "s");
                    codeBtn.setEnabled(false);
                    break;
                case 0:
                    timer.cancel();
                    codeBtn.setText(getResources().getString(R.string.verification_code));
                    codeBtn.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.find_password_activity;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initView() {
        phoneEt = (EditText) findViewById(R.id.find_et_phone);
        codeBtn = (TextView) findViewById(R.id.find_btn_code);
        codeEt = (EditText) findViewById(R.id.find_et_code);
        findViewById(R.id.find_btn_next).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        codeBtn.setOnClickListener(this);

        // Disabled until the phone field has text; the watcher toggles it and its background as
        // the field fills or empties.
        codeBtn.setEnabled(false);
        phoneEt.addTextChangedListener(new TextWatcher() {
            CharSequence s;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.s = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // this.s holds the text saved by onTextChanged, which the framework calls before
                // afterTextChanged for the same edit.
                if(this.s.length() > 0){
                    codeBtn.setEnabled(true);
                    codeBtn.setBackground(ContextCompat.getDrawable(FindPasswordActivity.this, R.drawable.register_code_btn_bg));
                    codeBtn.setTextColor(ContextCompat.getColor(FindPasswordActivity.this, R.color.white));
                }else{
                    codeBtn.setEnabled(false);
                    codeBtn.setBackground(ContextCompat.getDrawable(FindPasswordActivity.this, R.color.verification_code_default_color));
                    codeBtn.setTextColor(ContextCompat.getColor(FindPasswordActivity.this, R.color.white));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.find_btn_code:
                phone = phoneEt.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(phone)) {
                    Toast.makeText(this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                } else {
                    // The code request runs asynchronously while the countdown starts immediately;
                    // a failed reply sends message 0 to stop it early.
                    getVerificationCode();
                    count = 60;
                    // Cancelling the previous timer keeps two tasks from decrementing count at
                    // once.
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // With a 0 ms delay and a 1000 ms period, the runs show 60s down to 1s
                            // during the first 60 seconds; the run at 60 seconds sees 0 and sends
                            // message 0, which cancels the timer and re-enables the button.
                            if (count == 0) {
                                handler.sendEmptyMessage(0);
                            } else {
                                Message message = handler.obtainMessage();
                                message.what = 1;
                                message.obj = count;
                                message.sendToTarget();
                            }
                            count--;
                        }
                    }, 0, 1000);
                }
                break;
            case R.id.find_btn_next:
                phone = phoneEt.getText().toString().trim();
                code = codeEt.getText().toString().trim();
                // Checks run in order: empty fields, non-numeric phone, then non-numeric code;
                // submitData is called only when all three pass.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(phone)) {
                    Toast.makeText(this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                } else if (!CommonUtils.isNumber(code)) {
                    Toast.makeText(this, getResources().getString(R.string.code_is_not_correct), Toast.LENGTH_LONG).show();
                } else {
                    submitData();// 提交数据
                }
                break;
        }
    }

    /**
     * Shows the progress dialog and posts phone and code with fixed industryType and requestType
     * values through the same service method as sign-in; both callbacks dismiss the dialog.
     */
    private void submitData() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.bikeshare.example:8088/app-server/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "5");
        map.put("requestType", "10004");
        map.put("phone", phone);
        map.put("code", code);
        LoginService service = retrofit.create(LoginService.class);
        Call<JSONObject> call = service.login(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(FindPasswordActivity.this);
                // A null body, as Retrofit gives for a non-2xx status, is sent to onFailure so
                // serviceError reports it.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    if(code == 200) { // 验证码正确
                        // Here data is read as a plain string and carried to the reset screen as
                        // the token extra, together with the phone typed on this screen.
                        String token = retJson.getString("data");
                        Intent intent = new Intent(FindPasswordActivity.this, ResetPasswordActivity.class);
                        intent.putExtra("token", token);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                        finish();
                    }else if(code == 204){ // 验证码错误
                        CommonUtils.hintDialog(FindPasswordActivity.this, getResources().getString(R.string.invalid_code));
                    }else if (code == 202){ // 手机号未注册
                        CommonUtils.hintDialog(FindPasswordActivity.this, getResources().getString(R.string.phone_not_exist));
                    }else{
                        // Any reply code other than 200, 202 or 204 goes to the shared failure
                        // handler.
                        CommonUtils.onFailure(FindPasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed; the user stays on this screen with no
                    // dialog.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(FindPasswordActivity.this);
                CommonUtils.serviceError(FindPasswordActivity.this, t);
            }
        });
    }

    /**
     * Posts the phone with a fixed country code to a base path one level above the submit
     * endpoint, without a progress dialog.
     */
    private void getVerificationCode(){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.bikeshare.example:8088/app-server/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("industryId", "5");
        map.put("requestType", "50002");
        map.put("phone", phone);
        map.put("phoneCode", "86");
        LoginService server = retrofit.create(LoginService.class);
        Call<JSONObject> call = server.getVerificationCode(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject jsonObject = response.body();
                try {
                    int code = jsonObject.getInt("code");
                    if(code == 200){
                        // getString throws when data is missing; the catch below then prints it
                        // and the countdown keeps running.
                        String data = jsonObject.getString("data");
                        if("1".equals(data)){
                            Log.i(TAG, "=========获取验证码成功ok");
                        }else{
                            // Ends the countdown early so a new code can be requested right away.
                            handler.sendEmptyMessage(0); // 停止计时
                            CommonUtils.hintDialog(FindPasswordActivity.this, getResources().getString(R.string.fail_to_get));
                        }
                    }else{
                        CommonUtils.onFailure(FindPasswordActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(FindPasswordActivity.this, t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it posts no countdown messages after the activity is
        // destroyed.
        if (timer != null) timer.cancel();
    }
}
