/*
 * Shows the user's trips in a pull-to-refresh list paged from the server and opens a trip's
 * details on tap. Pulling down reloads page 1, pulling up fetches the next page and appends it,
 * and pageNo is rolled back when that page errors or comes back empty. Tapping a row first fetches
 * deal details, using the id from that row's getBikeUseVo(), and opens TripDetailActivity with
 * type 3 only after a successful answer. A broadcast receiver is registered in init and
 * unregistered in onDestroy, and it reloads the list whenever the "trip_list_update_data" action
 * arrives.
 */
package com.pelbenor.bike.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.map.activity.TripDetailActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.TripAdapter;
import com.pelbenor.bike.personal.bean.DealDetailsBean;
import com.pelbenor.bike.personal.bean.MyTripBean;
import com.pelbenor.bike.personal.service.PersonalService;
import com.pelbenor.bike.refresh.PullToRefreshBase;
import com.pelbenor.bike.refresh.PullToRefreshListView;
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

public class TripListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2{

    private PullToRefreshListView lvTrip;
    private static final String TAG = "===TripListActivity===";
    private SharedPreferences sp;
    /**
     * Holds the rows of every page loaded since the last page-1 load; setAdapter hands this same
     * list to the adapter.
     */
    private List<MyTripBean> list = new ArrayList<>();
    private TripAdapter tripAdapter;
    /**
     * Holds the deal details last fetched by requestDealDetails, which also passes them to
     * TripDetailActivity as an extra.
     */
    private DealDetailsBean dealDetailsBean;
    /**
     * Page number of the next request, counted from 1. It is raised before a pull-up request and
     * lowered again if that page fails or is empty.
     */
    private int pageNo = 1;//第几页
    private boolean isPullUpRefresh = false;//是否子啊上拉加载中

    @Override
    protected int getContentViewId() {
        return R.layout.activity_trip_list;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one onReceive checks.
        intentFilter.addAction("trip_list_update_data");
        // The receiver is stored in a field before it is registered so onDestroy can unregister
        // the same instance.
        tripListUpdateBroad = new TripListUpdateBroad();
        CommonUtils.registerReceiver(this, tripListUpdateBroad, intentFilter);
    }

    @Override
    protected void initView() {
        lvTrip = (PullToRefreshListView) findViewById(R.id.lv_trip);
        lvTrip.setOnRefreshListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        lvTrip.setOnItemClickListener(this);
        // The first page is requested as soon as the views exist.
        requestTripData();
    }

    private void requestTripData() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","30008");
        map.put("token",sp.getString("token","null"));
        map.put("pageNo",pageNo + "");
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getTripList(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripListActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Logs the whole response body at info level.
                Log.i(TAG, "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200){
                        JSONArray jsonArray = retJson.getJSONArray("data");
                        // Once the server answers 200, page 1 replaces the existing rows and later
                        // pages are appended.
                        if (pageNo == 1){
                            list.clear();
                        }
                        for (int i = 0;i < jsonArray.length();i ++){
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            MyTripBean myTripBean =
                                    gson.fromJson(jsonObject.toString(), MyTripBean.class);
                            list.add(myTripBean);
                        }
                        setAdapter();
                        // When a pull-up page comes back empty, pageNo returns to the last page
                        // that had rows and pull-up is turned off, overriding the mode setAdapter
                        // just set. For example, with 10 rows, an empty page 2 sets pageNo back to
                        // 1.
                        if (isPullUpRefresh && jsonArray.length() == 0){
                            pageNo -= 1;
                            lvTrip.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        // A non-200 code stops the refresh animation and undoes the pull-up
                        // increment, so the same page is requested on the next pull-up.
                        lvTrip.onRefreshComplete();
                        if (isPullUpRefresh){//上啦加载中
                            pageNo -= 1;
                        }
                        CommonUtils.onFailure(TripListActivity.this,code,TAG);
                    }
                    // Visibility is updated after both success and error codes, so a first load
                    // that fails with no rows hides the list.
                    if (list.size() > 0){
                        lvTrip.setVisibility(View.VISIBLE);
                    } else {
                        lvTrip.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A network failure gets the same rollback as a non-200 code; a pull-down failure
                // leaves pageNo at 1.
                lvTrip.onRefreshComplete();
                if (isPullUpRefresh){//上啦加载中
                    pageNo -= 1;
                }
                RequestDialog.dismiss(TripListActivity.this);
                CommonUtils.serviceError(TripListActivity.this,t);
            }
        });
    }

    /**
     * The adapter is created on the first load; later loads hand it the same list again and
     * refresh it.
     */
    private void setAdapter() {
        if (tripAdapter == null){
            tripAdapter = new TripAdapter(this,list);
            lvTrip.setAdapter(tripAdapter);
        } else {
            tripAdapter.setList(list);
            tripAdapter.notifyDataSetChanged();
        }
        lvTrip.onRefreshComplete();
        // A row count that is a multiple of ten is taken to mean more pages may exist, so pull-up
        // stays on. For example, 30 rows allow it and 27 do not, and zero rows also pass this
        // test.
        if (list.size()%10 == 0){//可以进行上拉加载
            lvTrip.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            lvTrip.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Fetches one deal by its id and opens TripDetailActivity only after a 200 answer; any other
     * code goes to CommonUtils.onFailure and the user stays on this screen.
     */
    private void requestDealDetails(String dealID) {
        RequestDialog.dismiss(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","30015");
        map.put("token",sp.getString("token","null"));
        map.put("id",dealID);
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getDealDetails(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TripListActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200){
                        JSONObject jsonObject = (JSONObject) retJson.get("data");
                        // The parsed bean is kept in the field and also sent, together with type
                        // 3, as extras to TripDetailActivity.
                        dealDetailsBean = gson.fromJson(jsonObject.toString(),DealDetailsBean.class);
                        Intent intent = new Intent(TripListActivity.this, TripDetailActivity.class);
                        intent.putExtra("type",3);
                        intent.putExtra("dealDetailsBean", dealDetailsBean);
                        startActivity(intent);
                    } else {
                        CommonUtils.onFailure(TripListActivity.this,code,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RequestDialog.dismiss(TripListActivity.this);
                CommonUtils.serviceError(TripListActivity.this,t);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imb_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 查看行程
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of list indexes here, so position 1 maps to list.get(0).
        MyTripBean myTripBean = list.get(position - 1);
        requestDealDetails(myTripBean.getBikeUseVo().getId());//查看对应的交易明细
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down always restarts at page 1 and is not treated as a pull-up, so its failures
        // leave pageNo alone.
        isPullUpRefresh = false;
        pageNo = 1;
        requestTripData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        // pageNo is raised before the request, and the callbacks lower it again if the page fails
        // or comes back empty.
        pageNo++;
        requestTripData();
    }

    //广播
    private class TripListUpdateBroad extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload uses the current pageNo and isPullUpRefresh without resetting them, so it
            // requests whichever page was loaded last.
            if ("trip_list_update_data".equals(intent.getAction())){
                requestTripData();
            }
        }
    }
    /**
     * Set in init and unregistered in onDestroy.
     */
    private TripListUpdateBroad tripListUpdateBroad;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in init so update broadcasts stop reaching this screen
        // once it is destroyed.
        unregisterReceiver(tripListUpdateBroad);
    }
}
