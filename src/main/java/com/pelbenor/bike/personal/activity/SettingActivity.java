/*
 * Shows the settings list, built from a string-array resource, and handles its rows, the back
 * button and logout. Row clicks open other screens by position, and the fifth row asks the server
 * whether a newer app version exists. A newer version is offered in an AlertDialog. Confirming
 * starts UpdateApkService with the download URL, but first asks for external storage write
 * permission if it is missing. The URL is kept in apkUrl so onRequestPermissionsResult can start
 * the same service once permission arrives, and logout copies the saved phone number to a separate
 * preferences file, clears the main one and returns to LoginActivity.
 */
package com.pelbenor.bike.personal.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.activity.MyApplication;
import com.pelbenor.bike.login.activity.LoginActivity;
import com.pelbenor.bike.map.bean.ApkUpdateBean;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.AccountAdapter;
import com.pelbenor.bike.personal.bean.TitleListBean;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.CustomDialog;
import com.pelbenor.bike.map.service.UpdateApkService;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * View clicks arrive through onClick, since this activity is passed to setOnClickListener, and
 * list row clicks arrive through onItemClick.
 */
public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private MyApplication myApplication;
    /**
     * The "save_name" preferences: this screen reads "token" for requests and "phone" at logout,
     * and logout clears the whole file.
     */
    private SharedPreferences sp;
    private static final String TAG = "SettingActivity";
    /**
     * One row per entry of R.array.set_array, in array order; onItemClick depends on that order to
     * pick each row's action.
     */
    private List<TitleListBean> titleList = new ArrayList<>();//标题
    private AccountAdapter accountAdapter = null;
    private ListView lvSettings;
    /**
     * Download URL of the version last offered by updateVersion. It stays here so the permission
     * callback can still start the download after the dialog is gone; it is null until a version
     * is offered.
     */
    private String apkUrl = null;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void init() {
        // getApplication() must return a MyApplication instance or this cast throws
        // ClassCastException.
        myApplication = (MyApplication) getApplication();
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        String[] setArray = getResources().getStringArray(R.array.set_array);
        // Each title string is wrapped in its own bean; an empty array leaves titleList empty and
        // the list shows no rows.
        for (int i = 0;i < setArray.length;i ++){
            TitleListBean titleListBean = new TitleListBean();
            titleListBean.setTitle(setArray[i]);
            titleList.add(titleListBean);
        }
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
        lvSettings = (ListView) findViewById(R.id.lv_settings);
        lvSettings.setOnItemClickListener(this);
        // The adapter is created over titleList, so the titles must already be in it by this
        // point.
        setAdapter();
    }

    /**
     * The first call creates and attaches the adapter; any later call hands it the same list again
     * and refreshes the rows instead of replacing the adapter.
     */
    private void setAdapter() {
        if (accountAdapter == null){
            accountAdapter = new AccountAdapter(this,titleList);
            lvSettings.setAdapter(accountAdapter);
        }else{
            accountAdapter.setList(titleList);
            accountAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_exit: //退出登录
                CustomDialog customDialog = new CustomDialog(this,
                        new CustomDialog.ConfirmBtn() {
                    @Override
                    public void confirmClick(View view) {

                        myApplication.setShowAdvertisement(true); //显示启动页广告
                        myApplication.setUpdateVersions(true);//登陆后获取版本号

                        //将手机号添加到另一个文件里备用
                        SharedPreferences shared = getSharedPreferences("save_phone", Context.MODE_PRIVATE);
                        SharedPreferences.Editor et = shared.edit();
                        // The phone is read before "save_name" is cleared below, so it survives
                        // logout; if no phone is saved, the literal string "null" is stored.
                        et.putString("phone_number", sp.getString("phone","null"));
                        et.commit();

                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                        // The login screen is started, then every key in "save_name", including
                        // the token, is removed before this screen finishes.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.clear();
                        editor.commit();
                        finish();
                    }
                },
                        new CustomDialog.CancelBtn() {
                    @Override
                    public void cancelClick(View view) {
                    }
                });
                customDialog.setDialogMessage(getResources().getString(R.string.exit_hint));
                customDialog.setConfirmText(getResources().getString(R.string.exit));
                customDialog.setCancelText(getResources().getString(R.string.cancel));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of R.array.set_array, so position 4 is its fifth entry; any
        // position past 4 falls to default and does nothing.
        switch (position){
            case 0:
                startActivity(new Intent(SettingActivity.this, CommonAddressActivity.class));
                break;
            case 1: //服务协议
                Intent intent = new Intent(SettingActivity.this, UserGuideWebActivity.class);
                // UserGuideWebActivity receives type 1 here and type 2 from the next row, plus a
                // title string taken from resources.
                intent.putExtra("type",1);
                intent.putExtra("title",
                        getResources().getString(R.string.user_agreement));
                startActivity(intent);
                break;
            case 2: //充值协议
                Intent intent2 = new Intent(SettingActivity.this, UserGuideWebActivity.class);
                intent2.putExtra("type",2);
                intent2.putExtra("title",
                        getResources().getString(R.string.top_up_agreement));
                startActivity(intent2);
                break;
            case 3: //关于我们
                startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
                break;
            case 4: //检测新版本
                detectionVersion();
                break;

            default:
                break;
        }
    }
    /**
     * 检测新版本
     */
    private void detectionVersion() {
        // The request dialog shown here is dismissed at the start of onResponse and again in
        // onFailure, so every outcome hides it.
        RequestDialog.show(this);
        // A new Retrofit instance is built for each check, using the shared RetrofitHttp.client
        // and the project's JSON converter so bodies arrive as JSONObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","20021");
        // When no login token is saved, the literal string "null" is sent as the token.
        map.put("token",sp.getString("token","null"));
        map.put("versionCode",CommonUtils.getVersionCode(this));//版本号
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getNewVersion(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(SettingActivity.this);
                // An empty body is wrapped in HttpException and passed to onFailure, so it gets
                // the same service-error handling as a network failure.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    // Code 200 carries update data, 202 gets the new_version hint, and any other
                    // code goes to CommonUtils.onFailure.
                    if (code == 200){
                        JSONObject jsonObject = (JSONObject) retJson.get("data");
                        ApkUpdateBean apkUpdateBean = gson.fromJson(jsonObject.toString(),ApkUpdateBean.class);
                        String url = apkUpdateBean.getUrl();
                        // Each backslash followed by n in the content becomes a real line break,
                        // so a value such as Fixes\nSpeed shows in the dialog as two lines.
                        String content = apkUpdateBean.getContent().replace("\\n","\n");
                        // A null URL means there is nothing to download, so no dialog appears and
                        // the check ends without a message.
                        if (url != null){
                            updateVersion(url,content);
                        }
                    } else if (code == 202){
                        CommonUtils.hintDialog(SettingActivity.this,getResources()
                                .getString(R.string.new_version));
                    } else {
                        CommonUtils.onFailure(SettingActivity.this,code,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body ends in the same failure path as a network error, which
                    // dismisses the dialog and reports the error.
                    onFailure(call, e);
                }
            }
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(SettingActivity.this);
                CommonUtils.serviceError(SettingActivity.this,t);
            }
        });
    }

    /**
     * 发现新版本的文件
     */
    private void updateVersion(String url,String content) {
        // The URL goes into the field first because the permission callback may run after this
        // method has returned and the dialog has closed.
        apkUrl = url;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.version_update));
        builder.setMessage(content);
        builder.setNegativeButton(getResources().
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 没有SD卡写权限时先请求权限，结果在onRequestPermissionsResult中处理
                if (ContextCompat.checkSelfPermission(SettingActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 5 must match the check in onRequestPermissionsResult, which
                    // starts the download once permission is granted; this click handler does not
                    // wait for the answer.
                    ActivityCompat.requestPermissions(SettingActivity.this,new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},5);

                } else {
                    // Permission is already held, so the download service starts at once with the
                    // URL in the "apkUrl" extra.
                    Intent intent = new Intent(SettingActivity.this, UpdateApkService.class);
                    intent.putExtra("apkUrl",apkUrl);
                    startService(intent);
                }
                // The dialog closes in both branches, whether the download has started or the
                // permission prompt is still pending.
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * SD卡写权限请求结果：授权后开始下载，否则提示无法下载
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
        // Only request code 5, the one updateVersion uses, is handled; any other code is ignored
        // here.
        if (requestCode == 5){
            // An empty grantResults array counts as denied and shows the can_not_download hint.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(SettingActivity.this, UpdateApkService.class);
                intent.putExtra("apkUrl",apkUrl);
                startService(intent);
                Log.i(TAG, "onRequestPermissionsResult: 请求sd卡的写权限OK");
            } else {
                CommonUtils.hintDialog(this, getString(R.string.can_not_download));
            }
        }
    }
}
