/*
 * Shows up to three saved common addresses and keeps them in SharedPreferences under one_, two_
 * and three_ key prefixes. On start it reads the filled slots into tips, shows them, and registers
 * a receiver for the address that AddAddressActivity broadcasts. Tapping add or an item first
 * records in isUpdate and itemIndex whether the next broadcast inserts or replaces, then opens
 * AddAddressActivity. The receiver applies that choice, redraws the list, saves all slots and
 * broadcasts the new list to the rest of the app.
 */
package com.pelbenor.bike.personal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.personal.adapter.CommonAddressAdapter;
import com.pelbenor.bike.utils.CommonUtils;

import java.util.ArrayList;

/**
 * 常用地址Activity
 */
public class CommonAddressActivity extends BaseActivity  implements AdapterView.OnItemClickListener {
    private ListView lvAddress;
    /**
     * Set before AddAddressActivity opens and read when its broadcast arrives; true means replace
     * the item at itemIndex.
     */
    private boolean isUpdate; //是否是修改数据
    /**
     * -1 means no item was chosen, and the receiver then skips the replace.
     */
    private int itemIndex=-1; //item的索引
    private CommonAddressAdapter commonAddressAdapter;
    public static final String ADD_AND_UPDATE_ADDRESS="add_and_update_address";
    private AddAddressBroad addAddressBroad;
    private SharedPreferences sp;
    /**
     * In-memory copy of the saved slots in slot order; index 0 is slot one.
     */
    private ArrayList<Tip> tips=new ArrayList<>();
    @Override
    protected int getContentViewId() {
        return R.layout.activity_common_address_list;
    }

    @Override
    protected void init() {
        // The same preference file that setListData reads and saveAddress writes.
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.add_click_layout).setOnClickListener(this);
        lvAddress = (ListView) findViewById(R.id.lv_address);
        lvAddress.setOnItemClickListener(this);
        // The receiver is registered before the list is filled and stays registered until
        // onDestroy.
        registerBroad();
        setListData();
    }
    private void setListData() {
        SharedPreferences sp = getSharedPreferences("save_name", MODE_PRIVATE);
        String one_address_name = sp.getString("one_address_name", "null");
        String two_address_name = sp.getString("two_address_name", "null");
        String three_address_name = sp.getString("three_address_name", "null");
        // The string null is the default for a missing key, so a slot counts as empty when its
        // name is missing, blank or literally null.
        if(!"null".equals(one_address_name)&& !TextUtils.isEmpty(one_address_name)) {
            Tip tip = new Tip();
            tip.setName(one_address_name);
            tip.setDistrict(sp.getString("one_address_district", "null"));
            tip.setAddress(sp.getString("one_address_address", "null"));
            // Coordinates are stored as decimal strings and parsed back into a LatLonPoint here.
            tip.setPostion(new LatLonPoint(Double.parseDouble(sp.getString("one_address_lat", "null")), Double.parseDouble(sp.getString("one_address_lon", "null"))));
            tips.add(tip);
        }
        if(!"null".equals(two_address_name)&& !TextUtils.isEmpty(two_address_name)){
            Tip tip = new Tip();
            tip.setName(two_address_name);
            tip.setDistrict(sp.getString("two_address_district", "null"));
            tip.setAddress(sp.getString("two_address_address", "null"));
            tip.setPostion(new LatLonPoint(Double.parseDouble(sp.getString("two_address_lat", "null")),Double.parseDouble(sp.getString("two_address_lon", "null"))));
            tips.add(tip);
        }
        if(!"null".equals(three_address_name)&& !TextUtils.isEmpty(three_address_name)){
            Tip tip = new Tip();
            tip.setName(three_address_name);
            tip.setDistrict(sp.getString("three_address_district", "null"));
            tip.setAddress(sp.getString("three_address_address", "null"));
            tip.setPostion(new LatLonPoint(Double.parseDouble(sp.getString("three_address_lat", "null")),Double.parseDouble(sp.getString("three_address_lon", "null"))));
            tips.add(tip);
        }
        // Slots are read in order one, two, three, so the list is shown in the order it was saved.
        setAdapter(tips);
    }
    /**
     * 注册广播
     */
    private void registerBroad() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ADD_AND_UPDATE_ADDRESS);
        addAddressBroad = new AddAddressBroad();
        // This receiver only takes broadcasts from inside the app.
        CommonUtils.registerReceiver(this, addAddressBroad, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                finish();
                break;

            case R.id.add_click_layout:
                isUpdate = false;
                startActivity(new Intent(this, AddAddressActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        isUpdate = true;
        // Position i is later used as an index into tips, so it must match the adapter's row
        // order.
        itemIndex = i;
        startActivity(new Intent(this, AddAddressActivity.class));
    }

    /**
     * 广播
     */
    private class AddAddressBroad extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ADD_AND_UPDATE_ADDRESS.equals(intent.getAction())) {
                Tip tip=intent.getParcelableExtra("tip");
                Log.i("再次lalalalalala",""+tip.getPoint().getLatitude());
                Log.i("再次lolololololo",""+tip.getPoint().getLongitude());
                // A replace keeps the list size, and the new tip takes the old item's slot.
                if (isUpdate) {
                    if (itemIndex != -1) {
                        tips.set(itemIndex, tip);
                    }
                    Log.i("+++++是修改++++", "" + itemIndex);
                } else {
                    // Adds go to the front and the list is capped at three: adding D to [A, B, C]
                    // gives [D, A, B, C], then removing the last leaves [D, A, B].
                    if(tips.size()<3){
                        tips.add(0,tip); //每次添加的位置都是第一个
                    }else{
                        tips.add(0,tip);
                        tips.remove(tips.size()-1);
                    }
                    Log.i("+++++是添加++++", "走了走了");
                }
                // Both steps work on the same tips list, so the screen and the saved slots match
                // after each broadcast.
                setAdapter(tips);
                saveAddress(tips);
            }
        }

    }

    private void setAdapter(ArrayList<Tip> list) {
        if (commonAddressAdapter == null) {
            commonAddressAdapter = new CommonAddressAdapter(this, list);
            lvAddress.setAdapter(commonAddressAdapter);
        } else {
            commonAddressAdapter.setList(list);
            commonAddressAdapter.notifyDataSetChanged();
        }
    }
    /**
     * 保存位置到本地
     */
    private void saveAddress(ArrayList<Tip> tips) {
        SharedPreferences.Editor edit = this.sp.edit();
        // Index 0, 1 and 2 map to the one_, two_ and three_ keys; latitude and longitude are
        // written as strings so setListData can parse them back.
        for(int i=0;i<tips.size();i++){
            if(i==0){
                edit.putString("one_address_name", tips.get(i).getName());
                edit.putString("one_address_district", tips.get(i).getDistrict());
                edit.putString("one_address_address", tips.get(i).getAddress());
                edit.putString("one_address_lat", tips.get(i).getPoint().getLatitude() + "");
                edit.putString("one_address_lon", tips.get(i).getPoint().getLongitude() + "");
            }else if(i==1){
                edit.putString("two_address_name", tips.get(i).getName());
                edit.putString("two_address_district", tips.get(i).getDistrict());
                edit.putString("two_address_address", tips.get(i).getAddress());
                edit.putString("two_address_lat", tips.get(i).getPoint().getLatitude() + "");
                edit.putString("two_address_lon", tips.get(i).getPoint().getLongitude() + "");
            }else if(i==2){
                edit.putString("three_address_name", tips.get(i).getName());
                edit.putString("three_address_district", tips.get(i).getDistrict());
                edit.putString("three_address_address", tips.get(i).getAddress());
                edit.putString("three_address_lat", tips.get(i).getPoint().getLatitude() + "");
                edit.putString("three_address_lon", tips.get(i).getPoint().getLongitude() + "");
            }
        }
        // commit writes synchronously before the broadcast, so a receiver reading the preferences
        // sees the new values.
        edit.commit();
        Intent intent = new Intent();
        // Sends the whole list to receivers in this app's package under common_address_data.
        intent.setAction("common_address_data");
        intent.setPackage(getPackageName());
        intent.putParcelableArrayListExtra("tips",tips);
        sendBroadcast(intent);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initView.
        unregisterReceiver(addAddressBroad);
    }
}
