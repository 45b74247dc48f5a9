/*
 * Signs a user in with a phone number and an SMS verification code. When the activity is started
 * with a thirdId extra, it binds a phone to a third-party account instead. The code button checks
 * the phone, requests a code and starts a one-second Timer whose ticks are posted to handler,
 * which runs the 60-second countdown on the UI thread. The ride button checks both fields and the
 * agreement checkbox, then posts the login form. A 200 reply is parsed into loginBean and message
 * 2 hands control back to handler, which uploads the stored third-party head image first when
 * thirdId is set. handlerResult then saves the session and opens either registration or the main
 * screen.
 */
package com.pelbenor.bike.login.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.Bean.LoginBean;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.activity.UserGuideWebActivity;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class AuthenticationActivity extends BaseActivity {

    private static final String TAG = "---Authentication---";
    private String phone;
    /**
     * Preferences file "save_name", opened in init; saveToSp writes the session here and
     * updateUserHeadImage reads the third-party head URL from it.
     */
    private SharedPreferences sp;
    public static final int AREA_CODE_RESULT = 102;
    private TextView btnCode, titleText;
    private Timer timer;
    /**
     * Seconds left in the countdown; the Timer thread reads and decrements it, while handler only
     * sees the value copied into each message.
     */
    private int count;
    private ImageView selectImage;
    /**
     * Agreement checkbox state; starts true and is toggled by the checkbox image, and login is
     * blocked with a dialog while it is false.
     */
    private boolean isConsent = true;

    /**
     * Set from a successful login reply before message 2 is sent; updateUserHeadImage and
     * handlerResult both read it, so it must be filled first.
     */
    private LoginBean loginBean = null;
    /**
     * Optional extra; when non-empty it switches the title, is sent with the login form and adds
     * the head-image upload step before navigation.
     */
    private String thirdId;
    private EditText etPhone, etCode;

    private String code;

    /**
     * Created on the main thread, so messages sent from the Timer thread and from the network
     * callbacks are handled where views may be touched. what 1 shows the seconds carried in
     * msg.obj and keeps the button disabled, 0 stops the countdown and restores the label, and 2
     * continues after a successful login.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    int count = (int) msg.obj;
                    btnCode.setText(count + "s");
                    btnCode.setEnabled(false);
                    break;
                case 0:
                    // timer is set whenever message 0 arrives, because 0 is only sent by the timer
                    // task or by the code-request callback, both after the countdown was started.
                    timer.cancel();
                    btnCode.setText(getResources().getString(R.string.verification_code));
                    btnCode.setEnabled(true);
                    break;
                case 2:
                    // Bound accounts upload the head image first; handlerResult is then reached
                    // from that request's success branch instead of from here.
                    if(!TextUtils.isEmpty(thirdId)){
                        updateUserHeadImage();
                    }else{
                        handlerResult(loginBean);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_authentication;
    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        thirdId = intent.getStringExtra("thirdId");
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        titleText = (TextView) findViewById(R.id.authentication_title_text);
        if(!TextUtils.isEmpty(thirdId)){ // 第三方绑定手机
            titleText.setText(getResources().getString(R.string.title_activity_binding_phone));
        }else{
            titleText.setText(getResources().getString(R.string.title_activity_login));
        }

        etPhone = (EditText) findViewById(R.id.et_phone);
        etCode = (EditText) findViewById(R.id.et_code);
        btnCode = (TextView) findViewById(R.id.btn_code);
        selectImage = (ImageView) findViewById(R.id.user_agreement_select_image);
        selectImage.setOnClickListener(this);

        findViewById(R.id.imb_back).setOnClickListener(this);
        btnCode.setOnClickListener(this);
        // Starts disabled; the watcher below enables it once the phone field holds any text.
        btnCode.setEnabled(false);
        findViewById(R.id.btn_ride).setOnClickListener(this);
        findViewById(R.id.activity_login_text_click).setOnClickListener(this);

        etPhone.addTextChangedListener(new TextWatcher() {
            CharSequence s;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.s = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // this.s is the text captured in onTextChanged, which runs before afterTextChanged
                // for the same edit. Non-empty text enables the button with the active background,
                // and an empty field disables it with the default colour.
                if(this.s.length() > 0){
                    btnCode.setEnabled(true);
                    btnCode.setBackground(ContextCompat.getDrawable(AuthenticationActivity.this, R.drawable.register_code_btn_bg));
                    btnCode.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.white));
                }else{
                    btnCode.setEnabled(false);
                    btnCode.setBackground(ContextCompat.getDrawable(AuthenticationActivity.this, R.color.verification_code_default_color));
                    btnCode.setTextColor(ContextCompat.getColor(AuthenticationActivity.this, R.color.white));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_code:
                phone = etPhone.getText().toString().trim();
                if(TextUtils.isEmpty(phone)){
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                }else if(!CommonUtils.isNumber(phone)){
                    Toast.makeText(this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                }else{
                    // The request is asynchronous, so the countdown starts at once and handler
                    // stops it early if the reply says no code was sent.
                    getVerificationCode();
                    count = 60;
                    // Cancelling the old timer keeps two countdowns from decrementing the shared
                    // count together.
                    if (timer != null) timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // With a 0 ms delay and a 1000 ms period, the runs show 60s, 59s … 1s
                            // over the first 60 seconds. The run at 60 seconds finds count 0 and
                            // sends message 0, which cancels this timer and re-enables the button.
                            if(count == 0){
                                handler.sendEmptyMessage(0);
                            }else{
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
            case R.id.user_agreement_select_image:
                if(isConsent){
                    selectImage.setImageResource(R.drawable.no_user_agreement);
                    isConsent = false;
                }else{
                    selectImage.setImageResource(R.drawable.yes_user_agreement);
                    isConsent = true;
                }
                break;
            case R.id.activity_login_text_click:
                Intent intent = new Intent(this, UserGuideWebActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("title", getResources().getString(R.string.title_activity_user_agreement));
                startActivity(intent);
                break;
            case R.id.btn_ride:
                phone = etPhone.getText().toString().trim();
                code = etCode.getText().toString().trim();
                // Checks run in order: empty fields, non-numeric phone, non-numeric code,
                // agreement not accepted, then network availability; login is called only when all
                // of them pass.
                if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)){
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                }else if(!CommonUtils.isNumber(phone)){
                    Toast.makeText(this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                }else if(!CommonUtils.isNumber(code)){
                    Toast.makeText(this, getResources().getString(R.string.code_is_not_correct), Toast.LENGTH_LONG).show();
                }else if(!isConsent){
                    CommonUtils.hintDialog(this, getResources().getString(R.string.register_dialog_message));
                }else{
                    if(CommonUtils.isNetwork(this)){
                        login(phone, code);
                    }else{
                        CommonUtils.networkDialog(this);
                    }
                }
                break;
        }
    }

    /**
     * Shows the progress dialog and posts phone and code with fixed industryType and requestType
     * values, plus thirdId when binding; both callbacks dismiss the dialog.
     */
    private void login(String phone, String code) {
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "5");
        map.put("requestType", "10002");
        map.put("phone", phone);
        map.put("code", code);
        if(!TextUtils.isEmpty(thirdId)){
            map.put("thirdId", thirdId);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.bikeshare.example:8088/app-server/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        LoginService service = retrofit.create(LoginService.class);
        Call<JSONObject> call = service.login(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                // A null body, as Retrofit gives for a non-2xx status, is routed to onFailure so
                // the error is reported through serviceError.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    // 200 carries the user object under data, 204 shows the invalid-code dialog,
                    // and any other value goes to CommonUtils.onFailure.
                    if(code == 200) {
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        loginBean = gson.fromJson(jsonObject.toString(), LoginBean.class);
                        Log.i(TAG, "---->" + loginBean.toString());
                        // Further work is handed to handler message 2 rather than done inside this
                        // callback.
                        handler.sendEmptyMessage(2);

                    }else if(code == 204){ // 验证码错误
                        CommonUtils.hintDialog(AuthenticationActivity.this, getResources().getString(R.string.invalid_code));
                    }else{
                        CommonUtils.onFailure(AuthenticationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                CommonUtils.serviceError(AuthenticationActivity.this, t);
            }
        });
    }

    /**
     * Posts the phone with a fixed country code and request values to a base path one level above
     * the login endpoint; unlike login, it shows no progress dialog.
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
                Log.i(TAG, "-------jsonString" + response.body().toString());
                JSONObject jsonObject = response.body();
                try {
                    int code = jsonObject.getInt("code");
                    // optString returns an empty string when data is absent, so that case falls
                    // into the failure branch below.
                    String data = jsonObject.optString("data");
                    if(code == 200){
                        if("1".equals(data)){
                            Log.i(TAG, "=========获取验证码成功ok");
                        }else{
                            // Ends the countdown early so the user can request a code again at
                            // once.
                            handler.sendEmptyMessage(0); // 停止计时
                            CommonUtils.hintDialog(AuthenticationActivity.this, getResources().getString(R.string.fail_to_get));
                        }
                    }else{
                        CommonUtils.onFailure(AuthenticationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CommonUtils.serviceError(AuthenticationActivity.this, t);
            }
        });
    }




    /**
     * Saving comes first so the next screen finds uId, token and the rest in preferences. An
     * isRegister of "1" opens registration, and any other value, null included, opens the main
     * screen; either way this activity finishes.
     */
    private void handlerResult(LoginBean loginBean){
        saveToSp(loginBean);
        if("1".equals(loginBean.getIsRegister())){ // 是注册
            Log.i(TAG, "handlerResult: 是注册");
            Intent intent = new Intent(this, RegistrationInfoActivity.class);
            startActivity(intent);
            finish();
        }else{
            Log.i(TAG, "handlerResult: 是登录");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void saveToSp(LoginBean loginBean){
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uId", loginBean.getuId());
        // phone comes from the field as read on the last ride click, not from the server reply.
        editor.putString("phone", phone);
        editor.putString("nickName", loginBean.getNickName());
        editor.putString("industryId", loginBean.getIndustryId());
        editor.putString("token", loginBean.getToken());
        editor.putString("authStatus", loginBean.getAuthStatus());
        // commit writes synchronously, so the values are stored before handlerResult starts the
        // next activity.
        editor.commit();
    }

    /**
     * Sends the new session token and the URL stored under sp_third_head_url; when that key is
     * missing, the literal text "null" is sent.
     */
    private void updateUserHeadImage() {
        RequestDialog.show(this);

        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20002");
        map.put("token", loginBean.getToken());
        map.put("headUrl", sp.getString("sp_third_head_url", "null"));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.bikeshare.example:8088/app-server/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Call<JSONObject> call = retrofit.create(LoginService.class).updateUserHead(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    String result = retJson.optString("data");
                    if(code == 200){
                        // Only a data value of "1" copies the URL to image_url and continues to
                        // handlerResult; any other value only logs and leaves the user on this
                        // screen.
                        if("1".equals(result)){
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("image_url", sp.getString("sp_third_head_url", "null"));
                            editor.commit();
                            handlerResult(loginBean);
                        }else{
                            Log.i(TAG, "---->修改失败！！！！");
                        }
                    }else{
                        CommonUtils.onFailure(AuthenticationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AuthenticationActivity.this);
                CommonUtils.serviceError(AuthenticationActivity.this, t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it posts no more countdown messages once the activity is gone.
        if (timer != null) timer.cancel();
    }
}
