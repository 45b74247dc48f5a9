/*
 * Reuses SearchAdapter unchanged for saved addresses, because each row shows a name and an address
 * just like a search tip.
 */
package com.pelbenor.bike.personal.adapter;

import android.content.Context;

import com.amap.api.services.help.Tip;
import com.pelbenor.bike.map.SearchAdapter;

import java.util.ArrayList;

/**
 * 常用地址列表：名称和地址，与地址搜索结果列表相同
 */
public class CommonAddressAdapter extends SearchAdapter {

    public CommonAddressAdapter(Context context, ArrayList<Tip> list) {
        super(context, list);
    }
}
