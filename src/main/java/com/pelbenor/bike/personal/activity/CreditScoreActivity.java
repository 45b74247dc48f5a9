/*
 * Shows a paged credit-score history in a pull-to-refresh list. initView wires up the list and
 * fires the first request. A pull-down resets pageNo to 1 and a pull-up advances it, and both go
 * through requestListData, which parses each page's "data" array into CreditScoreBean items and
 * appends them to the shared list. setAdapter then refreshes the view and picks the refresh mode
 * from the list size. The callbacks roll pageNo back when a pull-up fails or returns nothing, so
 * the next pull-up asks for the same page again.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.CreditScoreAdapter;
import com.pelbenor.bike.personal.bean.CreditScoreBean;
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
 * 信誉分详情
 */
public class CreditScoreActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "CreditScoreActivity";

    /**
     * Preferences file "save_name"; each request reads the login token from it and sends the text
     * "null" when none is stored.
     */
    private SharedPreferences sp;

    private PullToRefreshListView listView;

    private CreditScoreAdapter creditScoreAdapter;

    /**
     * Holds every loaded page. setAdapter hands this list to the adapter once and afterwards only
     * notifies it, so new pages are appended in place, and the list is cleared only when page 1
     * arrives.
     */
    private List<CreditScoreBean> list = new ArrayList<CreditScoreBean>();

    // 当前第几页数据
    private int pageNo = 1;

    // 是否上拉刷新
    private boolean isPullUpRefresh = false;

    @Override
    protected int getContentViewId() {
        return R.layout.credit_score_activity;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        this.findViewById(R.id.imb_back).setOnClickListener(this);
        this.findViewById(R.id.integration_rule_text).setOnClickListener(this);

        listView = (PullToRefreshListView) this.findViewById(R.id.credit_score_list);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        // Loads page 1 as soon as the views exist, since pageNo starts at 1 and isPullUpRefresh
        // starts false.
        requestListData();
    }

    /**
     * 请求列表数据
     */
    private void requestListData() {
        // Both onResponse and onFailure dismiss this dialog, so every way the request can end
        // closes it.
        RequestDialog.show(this);

        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://app.rental.example:8088/bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();
        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20018");
        map.put("token", sp.getString("token", "null"));
        map.put("pageNo", pageNo + "");
        PersonalService personalService = retrofit.create(PersonalService.class);
        personalService.getCreditList(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(CreditScoreActivity.this);
                // A response without a parsed body is treated as a network failure, so the pageNo
                // rollback and error message in onFailure apply.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();
                try {
                    int code = retJson.getInt("code");
                    if (code == 200) {
                        // Page 1 replaces the contents, whether from the first load or a
                        // pull-down; higher pages append.
                        if (pageNo == 1) {
                            list.clear();
                        }
                        JSONArray jsonArray = retJson.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            CreditScoreBean creditScoreBean = gson.fromJson(jsonObject.toString(), CreditScoreBean.class);
                            list.add(creditScoreBean);
                        }
                        setAdapter();

                        if (list.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.GONE);
                        }

                        // 表示上拉加载时返回数据为0
                        if (isPullUpRefresh && jsonArray.length() == 0) {
                            // Example: with 10 items loaded, a pull-up asks for page 2. An empty
                            // answer leaves the size at 10, so setAdapter chose BOTH; this step
                            // puts pageNo back to 1 and overrides the mode so no further pull-up
                            // is offered.
                            pageNo -= 1;
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    } else {
                        // Ends the refresh spinner here because setAdapter, which normally does
                        // it, is skipped for a non-200 code.
                        listView.onRefreshComplete();
                        // 数据请求失败，pageNo不自增
                        if (isPullUpRefresh) {
                            pageNo -= 1;
                        }
                        CommonUtils.onFailure(CreditScoreActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON errors take the same path as network errors. They can only come from
                    // reads that happen before the non-200 rollback, so pageNo is decremented at
                    // most once per response.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Rolling back only for a pull-up keeps pageNo pointing at the last page that
                // loaded; a pull-down has already set it to 1.
                listView.onRefreshComplete();
                // 数据请求失败，pageNo不自增
                if (isPullUpRefresh) {
                    pageNo -= 1;
                }
                RequestDialog.dismiss(CreditScoreActivity.this);
                CommonUtils.serviceError(CreditScoreActivity.this, t);
            }
        });
    }

    /**
     * 适配器
     */
    private void setAdapter() {
        // The adapter is created on the first successful load only; later loads just notify it
        // that list changed.
        if (creditScoreAdapter == null) {
            creditScoreAdapter = new CreditScoreAdapter(this, list);
            listView.setAdapter(creditScoreAdapter);
        } else {
            creditScoreAdapter.notifyDataSetChanged();
        }
        listView.onRefreshComplete();

        // 表示拉到最后一条时又向上拉还可以继续加载，初始值也是如此
        if (list.size() % 10 == 0) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {// 表示拉到底后又向上拉，提示已经是最底部，不再加载
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;
            case R.id.integration_rule_text:
                Intent intent = new Intent(this, UserGuideWebActivity.class);
                // Opens the rules page in UserGuideWebActivity, passing type 7 and the rule title
                // as extras.
                intent.putExtra("type", 7);
                intent.putExtra("title", getResources().getString(R.string.integration_rule));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = false;
        pageNo = 1;
        requestListData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        pageNo += 1;
        requestListData();
    }
}
