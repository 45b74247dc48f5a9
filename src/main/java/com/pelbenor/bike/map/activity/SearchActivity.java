/*
 * Destination search screen. With an empty box, the list shows up to three common addresses stored
 * in the "save_name" preferences. Each text change sends an async AMap input-tips request, and its
 * results replace the list. Tapping a tip that has coordinates broadcasts
 * SEARCH_RESULT_ADDRESS_CLICK with them and closes the screen. One SearchAdapter is made on the
 * first fill and reused, with its list swapped for each new result.
 */
package com.pelbenor.bike.map.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.map.BroadCastValues;
import com.pelbenor.bike.map.SearchAdapter;
import com.pelbenor.bike.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 搜索目的地：输入时列出地址提示，没有输入时列出常用地址；点击后地图移到那里
 */
public class SearchActivity extends BaseActivity implements Inputtips.InputtipsListener, TextWatcher,
        AdapterView.OnItemClickListener {

    private EditText searchEdit;
    private ListView listView;
    private SearchAdapter searchAdapter;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        listView = (ListView) findViewById(R.id.search_list);
        searchEdit.addTextChangedListener(this);
        listView.setOnItemClickListener(this);
        // Fills the list with the common addresses before anything is typed.
        setAdapter(commonAddress());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imb_back) {
            CommonUtils.hideSoftinput(this);
            finish();
        }
    }

    /**
     * 常用地址（CommonAddressActivity保存的三个）
     */
    private List<Tip> commonAddress() {
        SharedPreferences sp = getSharedPreferences("save_name", MODE_PRIVATE);
        List<Tip> list = new ArrayList<>();
        // The three slots are read in order, using key prefixes "one", "two" and "three", so the
        // list order follows the slot order.
        for (String key : new String[]{"one", "two", "three"}) {
            String name = sp.getString(key + "_address_name", "null");
            // A slot is skipped when its name is missing (the "null" default) or empty, so the
            // list may hold 0 to 3 tips.
            if (!"null".equals(name) && !TextUtils.isEmpty(name)) {
                Tip tip = new Tip();
                tip.setName(name);
                tip.setDistrict(sp.getString(key + "_address_district", ""));
                tip.setAddress(sp.getString(key + "_address_address", ""));
                // The coordinates are stored as strings. A missing value defaults to "0", and a
                // non-numeric value makes parseDouble throw NumberFormatException.
                tip.setPostion(new LatLonPoint(Double.parseDouble(sp.getString(key + "_address_lat", "0")),
                        Double.parseDouble(sp.getString(key + "_address_lon", "0"))));
                list.add(tip);
            }
        }
        return list;
    }

    private void setAdapter(List<Tip> list) {
        // The first call creates and attaches the adapter. Later calls swap its list and notify,
        // so the list view keeps the same adapter.
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(this, list);
            listView.setAdapter(searchAdapter);
        } else {
            searchAdapter.setList(list);
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only results with code 1000 are shown, and only while the box still has text.
     */
    @Override
    public void onGetInputtips(List<Tip> list, int code) {
        //输入框清空后才到的结果不再显示
        if (code == 1000 && searchEdit.getText().toString().trim().length() > 0) {
            setAdapter(list);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Tip tip = searchAdapter.getItem(position);
        // A tip without a point has no coordinates to send, so tapping it does nothing.
        if (tip.getPoint() == null) {
            return;
        }
        CommonUtils.hideSoftinput(this);
        // The coordinates are sent as doubles under "Latitude" and "Longitude", the same keys the
        // map's move broadcast uses.
        Intent intent = new Intent(BroadCastValues.SEARCH_RESULT_ADDRESS_CLICK).setPackage(getPackageName());
        intent.putExtra("Latitude", tip.getPoint().getLatitude());
        intent.putExtra("Longitude", tip.getPoint().getLongitude());
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String content = editable.toString().trim();
        // Input of only spaces counts as empty and brings back the common addresses.
        if (TextUtils.isEmpty(content)) {
            setAdapter(commonAddress());
            return;
        }
        // A new Inputtips object is made per change, with no city given. Each result comes back
        // through onGetInputtips.
        Inputtips inputTips = new Inputtips(this, new InputtipsQuery(content, null));
        inputTips.setInputtipsListener(this);
        inputTips.requestInputtipsAsyn();
    }
}
