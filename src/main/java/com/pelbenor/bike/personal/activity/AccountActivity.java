/*
 * Runs the personal center. init builds the menu titles from a string array, initView wires the
 * views and starts an avatar download, and onResume fetches the balance, credit score and invite
 * code from the server. The response fills money and inviteCode, which onItemClick later passes to
 * the wallet and invite screens, so those extras hold their defaults until a fetch succeeds. A
 * completed-registration flag from the server is saved to the same preferences file that the
 * token, nickname and phone are read from.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.AccountAdapter;
import com.pelbenor.bike.personal.bean.CardInfoBean;
import com.pelbenor.bike.personal.bean.TitleListBean;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * 个人中心
 */
public class AccountActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "==AccountActivity==";
    /**
     * Assigned in init. initView and every fetch dereference it, so it must be set before either
     * runs.
     */
    private SharedPreferences sp;
    /**
     * Filled in init. The adapter keeps this same list object, so the menu rows follow the order
     * of the string array.
     */
    private List<TitleListBean> titleList = new ArrayList<>();//标题
    private AccountAdapter accountAdapter = null;
    private ListView lvAccount;
    private ImageView headImage;
    private TextView moneyText;
    private TextView creditText;
    /**
     * Starts at "0" and is replaced by each successful fetch. It is then passed on as the "money"
     * extra.
     */
    private String money = "0";//余额
    /**
     * Stays empty until a fetch succeeds, so opening invite friends before that passes an empty
     * code.
     */
    private String inviteCode = "";//邀请码

    @Override
    protected int getContentViewId() {
        return R.layout.activity_account;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        String[] accountArray = getResources().getStringArray(R.array.account_array);
        // Adds one TitleListBean per array entry, in array order. The positions 0 to 6 in
        // onItemClick depend on this order.
        for (int i = 0; i < accountArray.length; i++) {
            TitleListBean titleListBean = new TitleListBean();
            titleListBean.setTitle(accountArray[i]);
            titleList.add(titleListBean);
        }
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        headImage = (ImageView) findViewById(R.id.account_head_image);
        moneyText = (TextView) findViewById(R.id.account_money_text);
        creditText = (TextView) findViewById(R.id.account_credit_text);
        ((TextView) findViewById(R.id.account_nick_name)).setText(sp.getString("nickName", ""));
        ((TextView) findViewById(R.id.account_phone)).setText(sp.getString("phone", ""));
        lvAccount = (ListView) findViewById(R.id.lv_account);
        lvAccount.setOnItemClickListener(this);
        accountAdapter = new AccountAdapter(this, titleList);
        lvAccount.setAdapter(accountAdapter);

        // Both the default string "null" and an empty value mean no avatar is stored, and in that
        // case no download starts.
        String imageUrl = sp.getString("image_url", "null");
        if (!"null".equals(imageUrl) && !TextUtils.isEmpty(imageUrl)) {
            new DownLoadImage().execute(imageUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after the activity is created, so the fetch happens on the first
        // display as well as on every return.
        getPersonalCenterCardInfo();//从其它页面返回时刷新余额等信息
    }

    /**
     * 个人中心信息
     */
    private void getPersonalCenterCardInfo() {
        // The dialog is dismissed in both callbacks, so every way out of the request closes it.
        RequestDialog.show(this);
        Map<String, String> map = new HashMap<>();
        // Request type 20008 selects the personal-center query on the user path. The values are
        // sent as query parameters.
        map.put("requestType", "20008");
        map.put("token", sp.getString("token", "null"));

        // A new Retrofit instance is built on every call. JsonConverterFactory is what lets the
        // call return a JSONObject.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://service.example:8088/api/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        // On Android, enqueue runs the request off the main thread and delivers the callbacks on
        // it, so views can be updated directly inside them.
        retrofit.create(PersonalService.class).getPersonalCenterCardInfo(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(AccountActivity.this);
                // A null body, for example after an HTTP error status, is routed to onFailure so
                // it gets the same error handling as a network failure.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    // 200 means success. Any other code is handed to CommonUtils.onFailure
                    // together with the code.
                    if (code == 200) {
                        JSONObject jsonObject = retJson.getJSONObject("data");
                        // The data object is turned back into a string so Gson can map it onto
                        // CardInfoBean.
                        CardInfoBean cardInfoBean = gson.fromJson(jsonObject.toString(), CardInfoBean.class);
                        CardInfoBean.UserInfo userInfo = cardInfoBean.getUserInfo();
                        money = userInfo.getAmount();
                        inviteCode = userInfo.getInviteCode();
                        moneyText.setText(String.format(getResources().getString(R.string.account_money), money));
                        creditText.setText(String.format(getResources().getString(R.string.account_credit), userInfo.getCreditScore()));
                        // Only "1" writes the flag. Any other value leaves an earlier saved flag
                        // unchanged.
                        if ("1".equals(userInfo.getIsCompleteInfo())) {//已完成注册（认证并交押金）
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("sp_is_complete_info", "1");
                            // commit writes to storage before it returns.
                            editor.commit();
                        }
                    } else {
                        CommonUtils.onFailure(AccountActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    // Reached when code or data is missing or has the wrong type. The views then
                    // keep their previous text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(AccountActivity.this);
                CommonUtils.serviceError(AccountActivity.this, t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // The positions follow the titles from account_array, so reordering that array means
        // changing these cases too.
        switch (position) {
            case 0: //我的钱包
                intent = new Intent(this, MyWalletActivity.class);
                // Passes the balance from the last successful fetch, or "0" if none has succeeded
                // yet.
                intent.putExtra("money", money);
                startActivity(intent);
                break;
            case 1: //我的行程
                startActivity(new Intent(this, TripListActivity.class));
                break;
            case 2: //信用积分
                startActivity(new Intent(this, CreditScoreActivity.class));
                break;
            case 3: //我的奖励
                startActivity(new Intent(this, MyRewardsActivity.class));
                break;
            case 4: //邀请好友
                intent = new Intent(this, InviteFriendsActivity.class);
                intent.putExtra("inviteCode", inviteCode);
                startActivity(intent);
                break;
            case 5: //个人信息
                startActivity(new Intent(this, PersonalInformationActivity.class));
                break;
            case 6: //设置
                startActivity(new Intent(this, SettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 下载头像
     */
    private class DownLoadImage extends AsyncTask<String, Void, Bitmap> {
        /**
         * Runs on a background thread. The URL is the first argument passed to execute.
         */
        @Override
        protected Bitmap doInBackground(String... downLoadUrl) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(downLoadUrl[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, and onPostExecute treats
                // that like a failed download.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells onPostExecute that the download failed, whether from an IO error or from
            // undecodable data.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, so the image view can be set here.
            if (bitmap != null) {
                headImage.setImageBitmap(bitmap);
            } else {
                Log.i(TAG, "=======头像下载失败");
            }
        }
    }
}
