/*
 * Lists AMap input tips, one row each: the tip name, then the district followed by the address.
 * setList swaps the list the adapter reads but does not refresh it, so the caller must call
 * notifyDataSetChanged afterwards, as the search screen does.
 */
package com.pelbenor.bike.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;

import java.util.List;

/**
 * @description 地址搜索结果列表，一行一个Tip：名称，区域加地址
 */
public class SearchAdapter extends BaseAdapter {
    private List<Tip> list;
    private LayoutInflater inflater;

    public SearchAdapter(Context context, List<Tip> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<Tip> list) {
        // Replaces the reference only. Call notifyDataSetChanged afterwards to redraw.
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must not be null, since getCount calls size() on it directly.
        return list.size();
    }

    @Override
    public Tip getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        if (contentView == null) {
            holder = new ViewHolder();
            // Inflating with the parent and attachToRoot false applies the row's layout params
            // without adding the view to the list twice.
            contentView = inflater.inflate(R.layout.search_item, parent, false);
            holder.name = (TextView) contentView.findViewById(R.id.search_item_name);
            holder.address = (TextView) contentView.findViewById(R.id.search_item_address);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }
        Tip tip = getItem(position);
        holder.name.setText(tip.getName());
        // A null district or address becomes "", so the text never contains "null". For example,
        // district "X District" with a null address shows "X District".
        holder.address.setText((tip.getDistrict() == null ? "" : tip.getDistrict()) + (tip.getAddress() == null ? "" : tip.getAddress()));
        return contentView;
    }

    private class ViewHolder {
        TextView name;
        TextView address;
    }
}
