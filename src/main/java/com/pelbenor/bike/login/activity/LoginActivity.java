/*
 * Signs a user in, either with phone and password or through QQ or WeChat, and then opens the main
 * screen or, for a new account, the authentication screen. Phone login is one Retrofit call whose
 * result goes through handlerResult. Third-party login is a chain: the platform authorizes the
 * user, the avatar is downloaded and uploaded to OSS, the server login call runs, and the server
 * avatar URL is updated. Each step posts a numbered message to the handler, so the chain moves in
 * order 1, 2, 3 on the main thread. The steps share the fields loginType, thirdUserId, loginBean
 * and the "save_name" preferences.
 */
package com.pelbenor.bike.login.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.Bean.LoginBean;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.map.activity.MainActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "---LoginActivity---";
    public static final String RESET_PASSWORD_SUCCESS = "reset_password_success";

    private EditText etPhone;
    private EditText etPassword;
    /**
     * Holds the last phone number under "phone_number", which initView reads back to fill the
     * phone field.
     */
    private SharedPreferences shared;//存储登录手机号
    private String phone;
    private String password;

    /**
     * Must be set before thirdpartyLogin starts, because handler case 3 sends it to the server as
     * the login type once the avatar upload is done.
     */
    private String loginType = "0";//默认是0,0为普通登录，1为微信登录，2为QQ登录
    /**
     * Written in the platform's onComplete callback and read later in handler case 3. If it is
     * empty, the chain stops before the server login.
     */
    private String thirdUserId;//第三方登录获得的id
    /**
     * Set only on the third-party path, by thirdLogin. updateUserHeadImage reads its token, so it
     * must not be called before thirdLogin has succeeded. Phone login uses a local variable of the
     * same name instead.
     */
    private LoginBean loginBean = null;
    private SharedPreferences sp;//保存数据用户信息
    private ResetBroad resetBroad = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Callbacks from ShareSDK, the AsyncTask and OSS post here, so each chain
     * step and its dialog run on the UI thread whatever thread the callback came from.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //显示请求dialog,下载第三方头像
                    final String headUrl = (String) msg.obj;
                    RequestDialog.show(LoginActivity.this);
                    new DownLoadImage().execute(headUrl);
                    break;
                case 2:
                    //上传头像图片
                    final String imagePath = (String) msg.obj;
                    ossUpLoadHead(imagePath);
                    break;
                case 3:
                    //头像已上传到oss,进行第三方登录
                    if (!TextUtils.isEmpty(thirdUserId)) {
                        thirdLogin(thirdUserId, loginType);
                    }
                    break;
            }
        }
    };

    @Override
    protected void init() {
        // Runs before the preferences are opened and the receiver is registered. initView relies
        // on shared being set here.
        CommonUtils.finishProgram();
        shared = getSharedPreferences("save_phone", Context.MODE_PRIVATE);
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        registerBroad();
    }

    /**
     * 重置密码广播
     */
    private void registerBroad() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RESET_PASSWORD_SUCCESS);
        resetBroad = new ResetBroad();
        // Registered here and removed in onDestroy, so the receiver lives exactly as long as the
        // activity.
        CommonUtils.registerReceiver(this, resetBroad, intentFilter);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        etPhone = (EditText) findViewById(R.id.et_phone);
        etPassword = (EditText) findViewById(R.id.et_password);

        //设置按钮监听
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        // The back button still gets a listener but is hidden, so on this screen it cannot be
        // tapped.
        findViewById(R.id.imb_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.find_password_text).setOnClickListener(this);
        findViewById(R.id.qq_login_layout).setOnClickListener(this);
        findViewById(R.id.wx_login_layout).setOnClickListener(this);

        // The default is the string "null", not a Java null. A missing key and a stored empty
        // string are both skipped, so the field is left blank.
        String phoneNumber = shared.getString("phone_number", "null");
        if (!"null".equals(phoneNumber) && !TextUtils.isEmpty(phoneNumber)) {
            etPhone.setText(phoneNumber);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.find_password_text:
                //忘记密码界面跳转
                startActivity(new Intent(this,FindPasswordActivity.class));
                break;
            case R.id.btn_login:
                // The trimmed values are stored in the fields as well, because saveToSp later
                // writes the phone field into preferences.
                phone = etPhone.getText().toString().trim();
                password = etPassword.getText().toString().trim();
                // Checks run in order: both fields filled in, then the phone is numeric, then the
                // network is up. Only when all pass is a request sent. Each failed check shows its
                // own toast or dialog.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                    if (CommonUtils.isNumber(phone)) {
                        if (CommonUtils.isNetwork(this)) {
                            login(phone, password);
                        } else {
                            CommonUtils.networkDialog(this);
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.phone_incorrectness), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_register:
                //注册界面跳转
                startActivity(new Intent(this, AuthenticationActivity.class));
                finish();
                break;
            case R.id.qq_login_layout:
                //QQ登录
                loginType = "2";
                thirdpartyLogin(QQ.NAME);
                break;
            case R.id.wx_login_layout:
                //微信登录
                loginType = "1";
                thirdpartyLogin(Wechat.NAME);
                break;
        }
    }

    /**
     * 普通登录
     *
     * @param phone
     * @param password
     */
    private void login(String phone, String password) {
        //显示请求dialog
        RequestDialog.show(this);

        // A new Retrofit instance is built for each call. JsonConverterFactory makes the response
        // body arrive as an org.json JSONObject rather than a typed bean.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeservice.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        //封装参数
        Map<String, String> map = new HashMap<>();
        map.put("industryType", "5");
        // The server picks the operation from requestType. Phone login uses 10001, while
        // thirdLogin uses 10003 on the same LoginService.login method.
        map.put("requestType", "10001");
        map.put("phone", phone);
        // Only the output of CommonUtils.md5 on the trimmed password is sent, never the raw text.
        map.put("password", CommonUtils.md5(password));

        Call<JSONObject> call = retrofit.create(LoginService.class).login(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                // A null body, for example from a non-2xx HTTP status, is turned into an
                // HttpException and passed to onFailure. Transport errors and empty responses then
                // share one error path.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                final Gson gson = new GsonBuilder()
                        .create();
                try {
                    int code = retJson.getInt("code");
                    // 200 means success and carries a "data" object. 202 is reported as a wrong
                    // phone or password. Any other code goes to CommonUtils.onFailure.
                    if (code == 200){
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        LoginBean loginBean = gson.fromJson(jsonObject.toString(), LoginBean.class);
                        Log.i(TAG, "---->" + loginBean.toString());
                        handlerResult(loginBean, false);
                    }else if (code == 202){
                        CommonUtils.hintDialog(LoginActivity.this,getResources().getString(R.string.phone_number_and_password_error));
                    }else {
                        CommonUtils.onFailure(LoginActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response, such as a missing "code" or "data" key, is also shown
                    // through the same service-error path.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                //操作服务器失败操作
                CommonUtils.serviceError(LoginActivity.this,t);
            }
        });
    }

    /**
     * 对登录数据进行处理
     *
     * @param loginBean
     */
    private void handlerResult(LoginBean loginBean, boolean isBinding) {
        // Saves before switching screens, so the next activity can read uId, token and the other
        // values from the "save_name" preferences.
        saveToSp(loginBean);
        // The server marks accounts that still need registering with isRegister "1". Those go to
        // AuthenticationActivity, and every other value goes to MainActivity.
        if ("1".equals(loginBean.getIsRegister())) {
            Log.i(TAG, "handlerResult: 是注册");
            Intent intent = new Intent(LoginActivity.this, AuthenticationActivity.class);
            // Only the QQ or WeChat paths pass true, so only they add the third-party id for the
            // registration screen to bind.
            if (isBinding) {//新的用户（绑定QQ或微信）
                intent.putExtra("thirdId", loginBean.getThirdId());
            }
            startActivity(intent);
            finish();
        } else {
            Log.i(TAG, "handlerResult: 是登录");
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 保存数据到sp
     *
     * @param loginBean
     */
    private void saveToSp(LoginBean loginBean) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uId", loginBean.getuId());
        // Stores the phone field, not a value from the server. It holds whatever the phone box
        // last held when the login button was pressed.
        editor.putString("phone", phone);
        editor.putString("nickName", loginBean.getNickName());
        editor.putString("industryId", loginBean.getIndustryId());
        editor.putString("token", loginBean.getToken());
        editor.putString("authStatus", loginBean.getAuthStatus());
        // commit writes synchronously, so the values are on disk before handlerResult starts the
        // next activity.
        editor.commit();
    }

    /**
     * 第三方登录（微信、QQ）
     *
     * @param userId
     * @param type（1、微信，2、QQ）
     */
    private void thirdLogin(String userId, String type) {
        //显示请求dialog
        RequestDialog.show(this);

        Map<String, String> map = new HashMap();
        map.put("industryType", "5");
        map.put("requestType", "10003");
        // uuid is the platform user id, and type is loginType ("1" WeChat, "2" QQ) as set in
        // onClick.
        map.put("uuid", userId);
        map.put("type", type);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeservice.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Call<JSONObject> call = retrofit.create(LoginService.class).login(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                final Gson gson = new GsonBuilder()
                        .create();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200){
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        loginBean = gson.fromJson(jsonObject.toString(), LoginBean.class);

                        Log.i(TAG, "--fffffffff-->" + loginBean.toString());

                        // New third-party users go straight to registration with binding on.
                        // Existing users first have their server avatar replaced, and the
                        // handlerResult call then happens in updateUserHeadImage after that
                        // succeeds.
                        if ("1".equals(loginBean.getIsRegister())) {
                            handlerResult(loginBean, true);
                        } else {
                            //将第三方获取的头像更换成自己服务器的头像
                            updateUserHeadImage();
                        }
                    }else {
                        CommonUtils.onFailure(LoginActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                //操作服务器失败操作
                CommonUtils.serviceError(LoginActivity.this,t);
            }
        });
    }

    /**
     * 第三方登录（weixin、qq）
     */
    private void thirdpartyLogin(String name) {
        Platform plat = ShareSDK.getPlatform(name);
        // Clearing a cached authorization makes the platform ask the user again on each tap, so
        // the user id and avatar are always fresh.
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        // The listener is set before showUser. showUser asks the platform for the signed-in user's
        // data, and its results come back only through this listener.
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                //获取第三方登录用户的数据
                thirdUserId = platform.getDb().getUserId();
                String headUrl = platform.getDb().getUserIcon();//获取QQ或微信的头像
                Log.i(TAG, "第三方登录成功--" + "thirdUserId=" + thirdUserId + "--->headUrl = " + headUrl);

                // Starts the chain with step 1, passing the avatar URL to the handler instead of
                // touching the UI from this callback.
                Message message = handler.obtainMessage();
                message.what = 1;
                message.obj = headUrl;
                message.sendToTarget();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                // An error or a cancel only logs. No dialog is open yet, and the chain simply
                // stops.
                Log.i(TAG, "第三方登录失败！！！" + throwable.getMessage());
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.i(TAG, "取消登录");
            }
        });
        plat.showUser(null);
    }

    /**
     * 下载第三方头像的线程
     */
    private class DownLoadImage extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            try {
                url = new URL(strings[0]);
                try {
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    //如果返回null说明下载失败,成功的话返回保存在本地图片的路径
                    String imagePath = CommonUtils.saveImageToGallery(LoginActivity.this, bitmap);
                    is.close();
                    return imagePath;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            //消失请求dialog
            RequestDialog.dismiss(LoginActivity.this);

            if (s != null) {
                Log.i(TAG, "=======下载成功");
                Message message = handler.obtainMessage();
                message.what = 2;
                message.obj = s;
                message.sendToTarget();
            }
        }
    }

    /**
     * 上传头像图片到oss
     *
     * @param imagePath
     */
    private void ossUpLoadHead(String imagePath) {
        //显示请求dialog
        RequestDialog.show(this);

        // The object key is "<rand>-<millis>.jpg", with rand from 0 to 9999. For example, rand 42
        // gives "42-" followed by the current millisecond count. The same two values rebuild the
        // public URL in onSuccess, so both places must use the same format.
        int rand = new Random().nextInt(10000);
        long currentTime = System.currentTimeMillis();
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest("djbike-app-image", rand + "-" + currentTime + ".jpg", imagePath);
        CommonUtils.getOss(this).asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                // Only an HTTP 200 result saves the URL and moves on to step 3. Any other status
                // just closes the dialog and stops.
                if (result.getStatusCode() == 200) {
                    Log.i(TAG, "---->上传Oss成功");
                    String imageUri = "http://djbike-app-image.oss-cn-beijing.aliyuncs.com/" + rand + "-" + currentTime + ".jpg";

                    SharedPreferences.Editor editor = sp.edit();
                    // updateUserHeadImage reads this key as the new avatar URL to send to the
                    // server.
                    editor.putString("sp_third_head_url", imageUri);
                    editor.commit();

                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = null;
                    message.sendToTarget();
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /***
     * 更换第三方头像为自己服务器的头像
     *
     */
    private void updateUserHeadImage() {
        //显示请求dialog
        RequestDialog.show(this);

        Map<String, String> map = new HashMap();
        map.put("requestType", "20002");
        map.put("token", loginBean.getToken());
        // If the upload step never stored a URL, the literal "null" is sent as the avatar URL.
        map.put("headUrl", sp.getString("sp_third_head_url", "null"));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeservice.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        Call<JSONObject> call = retrofit.create(LoginService.class).updateUserHead(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                try {
                    int code = retJson.getInt("code");
                    String result = retJson.optString("data");
                    if (code == 200){
                        // A 200 code is not enough. The data field must also be "1", or the user
                        // stays on this screen and only a log line is written.
                        if ("1".equals(result)) {
                            SharedPreferences.Editor editor = sp.edit();
                            // Copies the uploaded URL to "image_url", the key the rest of the app
                            // reads for the avatar, once the server has accepted it.
                            editor.putString("image_url", sp.getString("sp_third_head_url", "null"));
                            editor.commit();

                            // isRegister is not "1" on this path, so handlerResult opens
                            // MainActivity and the binding flag has no effect.
                            handlerResult(loginBean, true);
                        } else {
                            Log.i(TAG, "---->修改失败！！！！");
                        }
                    }else {
                        CommonUtils.onFailure(LoginActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                //消失请求dialog
                RequestDialog.dismiss(LoginActivity.this);
                //操作服务器失败操作
                CommonUtils.serviceError(LoginActivity.this,t);
            }
        });
    }

    /**
     * 重置密码广播
     */
    private class ResetBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fills both fields from the broadcast extras so the user can sign in right after
            // resetting the password. A missing extra leaves that field empty.
            if (RESET_PASSWORD_SUCCESS.equals(intent.getAction())) {
                etPhone.setText(intent.getStringExtra("phone"));
                etPassword.setText(intent.getStringExtra("password"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the reset-password receiver so it no longer writes into this activity's fields
        // after the activity is gone.
        unregisterReceiver(resetBroad);
    }
}
