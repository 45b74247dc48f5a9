/*
 * Shows a list of regions loaded from the server and returns the tapped one to the caller. The
 * list is fetched when the view is set up. Gson parses each item into a RegionBean, and the list
 * goes to RegionNameAdapter with the item at the intent's "index" marked as selected. A tap
 * records the item's position on its bean, returns the bean under RESULT_CODE and closes the
 * screen.
 */
package com.pelbenor.bike.login.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.login.Bean.RegionBean;
import com.pelbenor.bike.login.adapter.RegionNameAdapter;
import com.pelbenor.bike.login.service.LoginService;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.utils.CommonUtils;
import com.pelbenor.bike.utils.RequestDialog;
import com.pelbenor.bike.utils.RetrofitHttp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 选择地区
 */

public class RegionActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    private static final String TAG = "--RegionActivity--";
    private ListView listView;
    private RegionNameAdapter regionNameAdapter;
    private List<RegionBean> list = new ArrayList<>();
    public static final int REQUEST_CODE = 201;
    /**
     * Result code that onItemClick sets together with the "regionBean" extra.
     */
    public static final int RESULT_CODE = 202;
    private int defaultIndex = -1;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_region;
    }

    @Override
    protected void init() {
        // Without the extra this is 0, so the first item is marked; a negative index marks
        // nothing.
        defaultIndex = getIntent().getIntExtra("index",0);
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.region_list);
        listView.setOnItemClickListener(this);
        requestRegion();
    }
    /**
     * Sends requestType 50005 with industryType 5 and no token. On code 200 the list is cleared
     * and refilled in server order. The list view is hidden whenever the list ends up empty,
     * including after a non-200 reply on first load.
     */
    private void requestRegion() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://bike-api.example:8088/DjBike/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","50005");
        map.put("industryType","5");
        retrofit.create(LoginService.class).getRegions(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(RegionActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson=new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    if(code == 200){
                        list.clear();
                        JSONArray jsonArray = retJson.getJSONArray("data");
                        for(int i = 0;i<jsonArray.length();i++){
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            RegionBean regionBean = gson.fromJson(jsonObject.toString(),RegionBean.class);
                            list.add(regionBean);
                        }
                        setAdapter();
                    }else{
                        CommonUtils.onFailure(RegionActivity.this,code,TAG);
                    }
                    if(list.size() >0){
                        listView.setVisibility(View.VISIBLE);
                    }else{
                        listView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(RegionActivity.this);
                CommonUtils.serviceError(RegionActivity.this,t);
            }
        });
    }

    /**
     * Builds the adapter only the first time and marks defaultIndex only when it is in range; for
     * example, index 3 with two regions marks nothing. The adapter is handed this same list
     * object.
     */
    private void setAdapter() {
        if(regionNameAdapter == null){
            if(defaultIndex >= 0 && defaultIndex < list.size()){
                list.get(defaultIndex).setSelect(true);
            }
            regionNameAdapter = new RegionNameAdapter(this,list);
            listView.setAdapter(regionNameAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes list directly, matching the adapter rows built from it. setIndex stores
        // it so the caller gets the position back inside the bean.
        RegionBean regionBean = list.get(position);
        regionBean.setIndex(position);
        Intent intent = new Intent();
        intent.putExtra("regionBean",regionBean);
        setResult(RESULT_CODE,intent);
        finish();
    }
}
