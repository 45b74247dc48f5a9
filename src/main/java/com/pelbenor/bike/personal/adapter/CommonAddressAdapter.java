package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;

import java.util.ArrayList;

/**
 * 常用地址列表：名称和地址
 */
public class CommonAddressAdapter extends BaseAdapter {
    private ArrayList<Tip> list;
    private LayoutInflater inflater;

    public CommonAddressAdapter(Context context, ArrayList<Tip> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    public void setList(ArrayList<Tip> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View contenView, ViewGroup parent) {
        ViewHolder holder;
        if (contenView == null) {
            holder = new ViewHolder();
            contenView = inflater.inflate(R.layout.adapter_common_address_item, null);
            holder.name = (TextView) contenView.findViewById(R.id.common_address_name);
            holder.address = (TextView) contenView.findViewById(R.id.common_address_address);
            contenView.setTag(holder);
        } else {
            holder = (ViewHolder) contenView.getTag();
        }
        Tip tip = getItem(position);
        holder.name.setText(tip.getName());
        holder.address.setText(tip.getDistrict() + tip.getAddress());
        return contenView;
    }

    private class ViewHolder {
        TextView name;
        TextView address;
    }
}
