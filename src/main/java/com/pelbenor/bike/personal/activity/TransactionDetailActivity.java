/*
 * Shows the user's transaction records in a pull-to-refresh list that loads from the server page
 * by page. Pulling down resets pageNo to 1 and replaces the rows, and pulling up increments pageNo
 * and appends the returned page. The pull callbacks and the request callback share pageNo and
 * isPullUpRefresh, and pageNo is rolled back when an appended page fails or comes back empty.
 * After each load setAdapter decides whether pulling up stays enabled, and tapping a row opens
 * DealDetailsActivity with that record.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.TransactionDetailAdapter;
import com.pelbenor.bike.personal.bean.TransactionDetailBean;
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

/**
 * 交易明细页面
 */
public class TransactionDetailActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2{

    private PullToRefreshListView listView;
    private SharedPreferences sp;
    private static final String TAG = "TransactionDetailActivity";
    /**
     * Holds the rows of every page loaded since the last page-1 load. The adapter wraps this same
     * list, so new rows appear after notifyDataSetChanged.
     */
    private List<TransactionDetailBean> list = new ArrayList<>();
    private TransactionDetailAdapter transactionDetailAdapter;
    /**
     * Page number of the next request, counted from 1. It is raised before a pull-up request and
     * lowered again if that page fails or is empty.
     */
    private int pageNo = 1;//第几页
    private boolean isPullUpRefresh = false;//是否子啊上拉加载中

    @Override
    protected int getContentViewId() {
        return R.layout.transaction_detail_activity;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", Context.MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.transaction_detail_list);
        listView.setOnRefreshListener(this);
        findViewById(R.id.imb_back).setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // The first page is requested as soon as the views exist.
        requestListData();
    }

    private void requestListData() {
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String,String> map = new HashMap<>();
        map.put("requestType","20016");
        map.put("token",sp.getString("token","null"));
        map.put("pageNo",pageNo + "");
        PersonalService personalService = retrofit.create(PersonalService.class);
        Call<JSONObject> call = personalService.getTransactionDetail(map);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(TransactionDetailActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200){
                        // Page 1 replaces the rows and later pages are appended. The clear happens
                        // only after a 200 answer, so a failed refresh keeps the old rows.
                        if (pageNo == 1){
                            list.clear();
                        }
                        JSONArray jsonArray = retJson.getJSONArray("data");
                        for (int i = 0;i < jsonArray.length();i ++){
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            TransactionDetailBean transactionDetailBean =
                                    gson.fromJson(jsonObject.toString(),TransactionDetailBean.class);
                            list.add(transactionDetailBean);
                        }
                        setAdapter();
                        // With no rows at all the list is hidden.
                        if (list.size() > 0){
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.GONE);
                        }
                        // When a pull-up page comes back empty, pageNo returns to the last page
                        // that had rows and pull-up is turned off, overriding the mode setAdapter
                        // just set. For example, with 20 rows, an empty page 3 sets pageNo back to
                        // 2 and leaves only pull-down.
                        if (isPullUpRefresh && jsonArray.length() == 0){
                            pageNo -= 1;
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        // A non-200 code stops the refresh animation and undoes the pull-up
                        // increment, so the same page is requested on the next pull-up.
                        listView.onRefreshComplete();
                        if (isPullUpRefresh){//上啦加载中
                            pageNo -= 1;
                        }
                        CommonUtils.onFailure(TransactionDetailActivity.this,code,TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A network failure gets the same rollback as a non-200 code; a pull-down failure
                // leaves pageNo at 1.
                listView.onRefreshComplete();
                if (isPullUpRefresh){//上啦加载中
                    pageNo -= 1;
                }
                RequestDialog.dismiss(TransactionDetailActivity.this);
                CommonUtils.serviceError(TransactionDetailActivity.this,t);

            }
        });
    }

    /**
     * The adapter is created on the first load and only refreshed afterwards, because it already
     * shares list.
     */
    private void setAdapter() {
        if (transactionDetailAdapter == null){
            transactionDetailAdapter = new TransactionDetailAdapter(this,list);
            listView.setAdapter(transactionDetailAdapter);
        } else {
            transactionDetailAdapter.notifyDataSetChanged();
        }
        listView.onRefreshComplete();
        // A row count that is a multiple of ten is taken to mean more pages may exist, so pull-up
        // stays on. For example, 20 rows allow it and 23 do not, and zero rows also pass this
        // test.
        if (list.size()%10 == 0){//可以进行上拉加载
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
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

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TransactionDetailBean transactionDetailBean =
                transactionDetailAdapter.getItem(position - 1);
        Intent intent = new Intent(this,DealDetailsActivity.class);
        intent.putExtra("transactionDetailBean",transactionDetailBean);
        startActivity(intent);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down always restarts at page 1 and is not treated as a pull-up, so its failures
        // leave pageNo alone.
        isPullUpRefresh = false;
        pageNo = 1;
        requestListData();
    }

    /**
     * 上啦加载
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        // pageNo is raised before the request, and the callbacks lower it again if the page fails
        // or comes back empty.
        pageNo++;
        requestListData();
    }

}
