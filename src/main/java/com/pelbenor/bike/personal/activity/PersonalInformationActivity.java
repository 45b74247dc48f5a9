/*
 * Lets the user view and edit their profile (name, ID card number, password and city) and send the
 * changes to the server. On start the form is filled from the "save_name" preferences. If no first
 * name is cached there, the form is filled from a server request of type 20008 instead. A city
 * picked in RegionActivity comes back through onActivityResult into regionBean. Submitting runs
 * modifyInfo, which checks the input and copies it into the surName, idCard, password and region
 * fields. Only then does submitInfo read those fields and post request type 20005. On success the
 * values are written back to the preferences and the screen closes.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.Bean.RegionBean;
import com.pelbenor.bike.login.activity.RegionActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.bean.CardInfoBean;
import com.pelbenor.bike.personal.service.PersonalService;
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
 * 修改个人信息
 */

public class PersonalInformationActivity extends BaseActivity {
    /**
     * Log tag shared by both request callbacks and passed to CommonUtils.onFailure.
     */
    private static final String TAG = "==PersonalInformation==";
    /**
     * Form inputs, bound in initView; every later method assumes they are set.
     */
    private EditText nameEt, idCardEt, passwordEt, regionEt;
    /**
     * Trimmed form values captured by modifyInfo just before submitInfo runs; they are stale until
     * the next submit.
     */
    private String surName, idCard, password;
    /**
     * City chosen on this screen in the region picker; null until a pick arrives, in which case
     * submitInfo falls back to the cached city.
     */
    private RegionBean regionBean = null;
    /**
     * Filled by modifyInfo only for the empty check; the city actually sent comes from regionBean
     * or the preferences.
     */
    private String region;
    /**
     * City id and name resolved in submitInfo and reused by its callback when saving locally.
     */
    private String cityID;
    private String cityName;
    /**
     * Private "save_name" store holding the token and cached profile; opened in init, which has to
     * run before initView reads it.
     */
    private SharedPreferences sp;
    /**
     * Last profile parsed from the 20008 response.
     */
    private CardInfoBean cardInfoBean;

    @Override
    protected int getContentViewId() {
        return R.layout.personal_information_activity;
    }

    @Override
    protected void init() {
        // Preferences are opened here because initView reads them immediately to fill the form.
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        nameEt = findViewById(R.id.name_edit);
        idCardEt = findViewById(R.id.id_card_edit);
        passwordEt = findViewById(R.id.password_edit);
        regionEt = findViewById(R.id.region_edit);
        findViewById(R.id.submit_btn).setOnClickListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.region_add_image).setOnClickListener(this);


        // The literal string "null" is the default for a missing key. Either that value or an
        // empty string counts as no cached profile and triggers a server fetch.
        String firstName = sp.getString("firstName", "null");
        if ("null".equals(firstName) || TextUtils.isEmpty(firstName)) {
            getUserDetailInfo();
        } else {
            // The cached profile is shown without a network call; each missing key would display
            // as the text "null".
            nameEt.setText(sp.getString("firstName", "null"));
            idCardEt.setText(sp.getString("id_card", "null"));
            regionEt.setText(sp.getString("city_name", "null"));
            setPassword();
        }
    }

    /**
     * The password field is filled only when a real value is cached, and it is masked with dots.
     * Neither caller of saveUserInfo in this class stores a password, so any value shown comes
     * from an earlier write.
     */
    private void setPassword() {
        String password = sp.getString("password", "null");
        if (!"null".equals(password) && !TextUtils.isEmpty(password)) {
            passwordEt.setText(password);
            passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Fetches the profile asynchronously and shows a progress dialog. The callback fills the form
     * and also caches the values, so the next visit skips this request.
     */
    private void getUserDetailInfo() {

        RequestDialog.show(PersonalInformationActivity.this);

        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20008");
        // The cached token identifies the user; the default "null" is sent when no token is
        // stored.
        map.put("token", sp.getString("token", "null"));


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://service.example:8088/api/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        PersonalService service = retrofit.create(PersonalService.class);

        Call<JSONObject> jsonObjectCall = service.getPersonalCenterCardInfo(map);
        jsonObjectCall.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(PersonalInformationActivity.this);

                // An empty body is handled as a failure, so the user gets the same service error
                // message as for a network error.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG, "---->jsonString=" + response.body().toString());

                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();

                try {
                    int code = retJson.getInt("code");

                    // Only code 200 means success. Any other code is handed to
                    // CommonUtils.onFailure and the form stays empty.
                    if (code == 200) {
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        // The "data" object is mapped with Gson onto CardInfoBean. The name and ID
                        // come from its user info, and the city comes from the nested UserVo.
                        cardInfoBean = gson.fromJson(jsonObject.toString(), CardInfoBean.class);
                        nameEt.setText(cardInfoBean.getUserInfo().getFirstname());
                        idCardEt.setText(cardInfoBean.getUserInfo().getIdcard());
                        regionEt.setText(cardInfoBean.getUserInfo().getUserVo().getCityName());
                        setPassword();

                        // The password and token are passed as empty strings, so saveUserInfo
                        // leaves both stored values untouched.
                        saveUserInfo(cardInfoBean.getUserInfo().getFirstname(), cardInfoBean.getUserInfo().getIdcard(), "",
                                cardInfoBean.getUserInfo().getUserVo().getCityName(), cardInfoBean.getUserInfo().getUserVo().getCityId(),
                                "");

                    } else {
                        CommonUtils.onFailure(PersonalInformationActivity.this, code, TAG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(PersonalInformationActivity.this);
                CommonUtils.serviceError(PersonalInformationActivity.this, t);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                modifyInfo();
                break;
            case R.id.region_add_image:
                // The previous pick's index is passed to the picker, or -1 when nothing has been
                // picked on this screen yet.
                Intent intent = new Intent(PersonalInformationActivity.this, RegionActivity.class);
                if (regionBean != null) {
                    intent.putExtra("index", regionBean.getIndex());
                } else {
                    intent.putExtra("index", -1);
                }
                // The result arrives in onActivityResult under the same request code.
                startActivityForResult(intent, RegionActivity.REQUEST_CODE);
                break;
            case R.id.imb_back:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 修改用户信息
     */
    private void modifyInfo() {
        // The submit flow is empty check, then ID card check, then network call; only when all
        // four fields are non-empty and the ID passes is submitInfo called.
        VerificationIdCard validator = new VerificationIdCard();
        surName = nameEt.getText().toString().trim();
        idCard = idCardEt.getText().toString().trim();
        password = passwordEt.getText().toString().trim();
        region = regionEt.getText().toString().trim();
        if (TextUtils.isEmpty(surName) || TextUtils.isEmpty(idCard) || TextUtils.isEmpty(password) || TextUtils.isEmpty(region)) {
            CommonUtils.hintDialog(PersonalInformationActivity.this, getResources().getString(R.string.not_null));
        } else {

            if (validator.isValidatedAllIdcard(idCard)) {
                submitInfo();
            } else {
                CommonUtils.hintDialog(PersonalInformationActivity.this, getResources().getString(R.string.id_card_is_not_correct));
            }

        }
    }


    /**
     * 提交用户信息
     */
    private void submitInfo() {
        Log.i(TAG, "submitInfo: 提交修改用户信息信息");
        RequestDialog.show(this);
        // A freshly picked region takes precedence. For example, picking a city sends that city's
        // id, while never opening the picker resends the cached "city_id".
        if (regionBean != null) {
            cityID = regionBean.getId();
            cityName = regionBean.getName();
        } else {
            cityID = sp.getString("city_id", "null");
            cityName = sp.getString("city_name", "null");
        }
        Map<String, String> map = new HashMap<>();
        map.put("requestType", "20005");
        map.put("token", sp.getString("token", "null"));
        map.put("firstName", surName);
        // The single name field is sent as both the first and last name.
        map.put("lastName", surName);
        map.put("idcard", idCard);
        map.put("email", "email");
        // The password goes out through CommonUtils.md5 rather than as typed.
        map.put("password", CommonUtils.md5(password));
        map.put("address", "address");
        map.put("zipCode", "zipCode");
        map.put("counTry", "country");
        map.put("cityId", cityID);
        map.put("type", "2");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://service.example:8088/api/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        PersonalService service = retrofit.create(PersonalService.class);

        retrofit2.Call<JSONObject> call = service.updateUserInfo(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {

                RequestDialog.dismiss(PersonalInformationActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject jsonObject = response.body();
                try {
                    int code = jsonObject.getInt("code");
                    String result = jsonObject.optString("data");

                    if (code == 200) {
                        // With code 200, a "data" value of "1" means the update was accepted. Any
                        // other value is only logged and the screen stays open.
                        if ("1".equals(result)) {
                            Log.i(TAG, "======提交ok");
                            String token = "";
                            // A new token is saved only if the response includes one; otherwise
                            // saveUserInfo keeps the existing token.
                            if (jsonObject.has("token")) {
                                token = jsonObject.getString("token");
                            }
                            saveUserInfo(surName, idCard, "", cityName, cityID, token);
                            // Finishing happens after the synchronous save, so the changed profile
                            // is already stored when the screen closes.
                            finish();
                        } else {
                            Log.i(TAG, "======提交失败!!!");
                        }
                    } else {
                        CommonUtils.onFailure(PersonalInformationActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {

                RequestDialog.dismiss(PersonalInformationActivity.this);
                CommonUtils.serviceError(PersonalInformationActivity.this, t);
            }
        });
    }


    /**
     * 修改用户信息之后更新本地用户信息
     * param firstName
     * param id_card
     * param password
     * param city_id
     */
    private void saveUserInfo(String firstName, String id_card, String password, String city_name, String city_id, String token) {

        // Name, ID card and city are always overwritten. The password and token are written only
        // when non-empty, so passing "" keeps the stored values.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("firstName", firstName);
        editor.putString("id_card", id_card);
        editor.putString("city_name", city_name);
        editor.putString("city_id", city_id);
        if (!TextUtils.isEmpty(password)) {
            editor.putString("password", password);
        }
        if (!TextUtils.isEmpty(token)) {
            editor.putString("token", token);
        }
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
    }


    /**
     * 获取选择城市
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are accepted only when both the request code and RegionActivity.RESULT_CODE
        // match and data is present; a cancelled pick changes nothing.
        if (requestCode == RegionActivity.REQUEST_CODE && resultCode == RegionActivity.RESULT_CODE && data != null) {
            // Storing the bean makes the next submit use its id and name, and the next picker
            // launch start at its index.
            regionBean = (RegionBean) data.getSerializableExtra("regionBean");
            regionEt.setText(regionBean.getName());
        }
    }
}
