/*
 * Shows a paged list of the user's rewards with pull-to-refresh in both directions. Pulling down
 * resets to page 1 and replaces the list, and pulling up advances pageNo and appends the next
 * page. The listeners set pageNo and isPullUpRefresh before each request, and the callback reads
 * them afterwards. When a pull-up fails or returns nothing, pageNo is rolled back so the next
 * pull-up asks for the same page again. setAdapter decides from the row count whether pull-up
 * stays enabled.
 */
package com.pelbenor.bike.personal.activity;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.net.converter.JsonConverterFactory;
import com.pelbenor.bike.personal.adapter.MyRewardsAdapter;
import com.pelbenor.bike.personal.bean.MyRewardsBean;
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

public class MyRewardsActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "MyRewardsActivity";
    private SharedPreferences sp;
    private MyRewardsAdapter myRewardsAdapter;
    private PullToRefreshListView myListView;
    /**
     * Backing list, shared with the adapter as the same object. It is cleared only when page 1
     * arrives; every other page is appended.
     */
    private List<MyRewardsBean> list = new ArrayList<>();
    /**
     * Page to request. It starts at 1, is incremented before a pull-up, and is decremented again
     * when that pull-up fails or returns no rows.
     */
    private int pageNo = 1;
    /**
     * Tells the callback whether the pending request was a pull-up, so that only pull-ups roll
     * pageNo back.
     */
    private boolean isPullUpRefresh = false;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_my_rewards;
    }

    @Override
    protected void init() {
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);

        myListView = (PullToRefreshListView)findViewById(R.id.my_rewards_list);
        myListView.setOnRefreshListener(this);
        myListView.setOnItemClickListener(this);

        // The first load uses pageNo 1 with isPullUpRefresh false, the same as a pull-down.
        requestRewards();
    }

    /**
     * Sends requestType, token and the current pageNo; the callback merges the returned page into
     * list and refreshes the view.
     */
    private void requestRewards(){
        RequestDialog.show(this);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/Bike/app/")
                .client(RetrofitHttp.client)
                .addConverterFactory(JsonConverterFactory.create())
                .build();

        Map<String, String> map = new HashMap<String, String>();
        map.put("requestType", "20009");
        map.put("token", sp.getString("token", "null"));
        // pageNo is sent as a decimal string, for example "2" after one pull-up from the first
        // page.
        map.put("pageNo", pageNo + "");

        retrofit.create(PersonalService.class).getRewards(map).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RequestDialog.dismiss(MyRewardsActivity.this);
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Log.i(TAG , "---->jsonString=" + response.body().toString());
                JSONObject retJson = response.body();
                Gson gson = new GsonBuilder().create();

                try {
                    int code = retJson.getInt("code");
                    if(code == 200){
                        JSONArray jsonArray = retJson.getJSONArray("data");

                        // Page 1 replaces the list, so a pull-down never duplicates rows already
                        // shown.
                        if(pageNo == 1){
                            list.clear();
                        }

                        for(int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                            MyRewardsBean myRewardsBean = gson.fromJson(jsonObject.toString(), MyRewardsBean.class);
                            list.add(myRewardsBean);
                        }

                        // Runs even for an empty page, so the refresh indicator stops and the mode
                        // is set again.
                        setAdapter();

                        // An empty page on pull-up means there is no more data
                        if(isPullUpRefresh && 0 == jsonArray.length()){
                            // Example: with 10 rows, a pull-up sets pageNo to 2. An empty reply
                            // puts it back to 1 and overrides the BOTH mode that setAdapter just
                            // chose (10 % 10 == 0), which turns off further pull-ups.
                            pageNo--;
                            myListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }else{
                        // On a non-200 code setAdapter is skipped, so the refresh indicator has to
                        // be stopped here.
                        myListView.onRefreshComplete();
                        if(isPullUpRefresh){
                            pageNo--;
                        }
                        CommonUtils.onFailure(MyRewardsActivity.this, code, TAG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every reply with a body, parsed or not; the list is hidden while it
                // has no rows.
                if(list.size() > 0){
                    myListView.setVisibility(View.VISIBLE);
                }else{
                    myListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Same rollback as for a non-200 reply, so a failed pull-up does not skip a page
                // next time.
                myListView.onRefreshComplete();
                if(isPullUpRefresh){
                    pageNo--;
                }
                RequestDialog.dismiss(MyRewardsActivity.this);
                CommonUtils.serviceError(MyRewardsActivity.this, t);
            }
        });
    }

    /**
     * Creates the adapter on the first call and afterwards only notifies it, since it holds the
     * same list object.
     */
    private void setAdapter(){
        if(null == myRewardsAdapter){
            myRewardsAdapter = new MyRewardsAdapter(this, list);
            myListView.setAdapter(myRewardsAdapter);
        }else{
            myRewardsAdapter.notifyDataSetChanged();
        }

        myListView.onRefreshComplete();
        // Allow loading more only while the list holds full pages of 10
        if(0 == (list.size() % 10)){
            myListView.setMode(PullToRefreshBase.Mode.BOTH);
        }else{
            myListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resets paging so the callback clears list before adding page 1.
        isPullUpRefresh = false;
        pageNo = 1;
        requestRewards();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isPullUpRefresh = true;
        // Incremented before the request; the callback decrements it again on failure or on an
        // empty page.
        pageNo++;
        requestRewards();
    }
}
