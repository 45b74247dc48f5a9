package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.bean.MyRewardsBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists the user's coupons with name, expiry date, value and a used marker.
 */
public class MyRewardsAdapter extends BaseAdapter {
    private Context myContext;
    private List<MyRewardsBean> list;
    private LayoutInflater inflater;

    public MyRewardsAdapter(Context context, List<MyRewardsBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyRewardsBean getItem(int position) {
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
            contenView = inflater.inflate(R.layout.adapter_my_rewards_item, null);
            holder.name = (TextView) contenView.findViewById(R.id.my_rewards_adapter_item_name);
            holder.time = (TextView) contenView.findViewById(R.id.my_rewards_adapter_item_time);
            holder.description = (TextView) contenView.findViewById(R.id.my_rewards_adapter_item_percentage_text);
            holder.isUse = (TextView) contenView.findViewById(R.id.is_use_rewards_text);
            contenView.setTag(holder);
        } else {
            holder = (ViewHolder) contenView.getTag();
        }
        MyRewardsBean myRewardsBean = getItem(position);
        holder.name.setText(myRewardsBean.getCouponVo().getName());

        // Pattern "yyyy MM,dd" formats, for example, as "2020 03,15" in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM,dd");
        // End time is given in seconds
        Date date = new Date(Long.parseLong(myRewardsBean.getEnd_time()) * 1000L);
        String time = sdf.format(date);
        holder.time.setText(myContext.getResources().getString(R.string.period_of_validity) + " " + time);

        String isUse = myRewardsBean.getUsed();
        // The used marker shows only when used is exactly "1".
        if ("1".equals(isUse)) {
            holder.isUse.setVisibility(View.VISIBLE);
        } else {
            holder.isUse.setVisibility(View.GONE);
        }

        String type = myRewardsBean.getCouponVo().getType();
        if ("1".equals(type)) {
            // Type "1" is a fraction turned into a percent, e.g. "0.8" becomes 80%.
            int percent = (int) Math.round(Double.parseDouble(myRewardsBean.getCouponVo().getValue()) * 100);
            holder.description.setText(myContext.getResources().getString(R.string.discount) + percent + "%");
        } else if ("2".equals(type)) {
            // Type "2" shows the value as an amount; types "3" and "4" both show the free text,
            // and any other type keeps the recycled text.
            holder.description.setText(myRewardsBean.getCouponVo().getValue() + myContext.getResources().getString(R.string.unit));
        } else if ("3".equals(type)) {
            holder.description.setText(myContext.getResources().getString(R.string.free));
        } else if ("4".equals(type)) {
            holder.description.setText(myContext.getResources().getString(R.string.free));
        }

        return contenView;
    }

    private class ViewHolder {
        TextView name;
        TextView time;
        TextView description;
        TextView isUse;
    }
}
