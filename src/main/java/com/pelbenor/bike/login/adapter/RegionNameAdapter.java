/*
 * Feeds RegionBean items to a list view. Each row shows the region name and a tick image, visible
 * only when the item's select flag is true. The adapter keeps the caller's list, not a copy, so
 * changing select flags and then calling notifyDataSetChanged redraws the ticks.
 */
package com.pelbenor.bike.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.login.Bean.RegionBean;

import java.util.List;

/**
 * 地区列表，选中的地区后面打勾
 */
public class RegionNameAdapter extends BaseAdapter {
    private List<RegionBean> list;
    private LayoutInflater inflater;

    public RegionNameAdapter(Context context, List<RegionBean> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RegionBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contenView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is given. Its two child views are cached in
        // a ViewHolder stored as the tag, so reused rows skip findViewById.
        if (contenView == null) {
            holder = new ViewHolder();
            // With a null parent, the layout params on the row's root view are not applied.
            contenView = inflater.inflate(R.layout.adapter_region_item, null);
            holder.name = (TextView) contenView.findViewById(R.id.region_item_name);
            holder.select = (ImageView) contenView.findViewById(R.id.region_item_select);
            contenView.setTag(holder);
        } else {
            holder = (ViewHolder) contenView.getTag();
        }
        RegionBean regionBean = getItem(position);
        holder.name.setText(regionBean.getName());
        // INVISIBLE rather than GONE keeps the tick's space, so the row's layout is the same
        // whether or not the item is selected.
        holder.select.setVisibility(regionBean.isSelect() ? View.VISIBLE : View.INVISIBLE);
        return contenView;
    }

    private class ViewHolder {
        TextView name;
        ImageView select;
    }
}
