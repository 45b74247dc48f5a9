package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.bean.MoneyBean;

import java.util.List;

/**
 * Grid of recharge amounts; the clicked item gets the highlighted background.
 */
public class MoneySelectGridAdapter extends BaseAdapter {
    private Context myContext;
    private List<MoneyBean> list;
    private LayoutInflater inflater;

    /**
     * Replaces the list without notifying; call notifyDataSetChanged afterwards to redraw.
     */
    public void setList(List<MoneyBean> list) {
        this.list = list;
    }

    public MoneySelectGridAdapter(Context context, List<MoneyBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MoneyBean getItem(int position) {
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
            contenView = inflater.inflate(R.layout.money_select_grid_adapter, null);
            holder.gridLayout = (LinearLayout) contenView.findViewById(R.id.money_grid_layout);
            holder.oneText = (TextView) contenView.findViewById(R.id.money_grid_one_text);
            holder.twoText = (TextView) contenView.findViewById(R.id.money_grid_two_text);
            contenView.setTag(holder);
        } else {
            holder = (ViewHolder) contenView.getTag();
        }
        MoneyBean moneyBean = getItem(position);
        // The gift must be an integer string; an empty or non-numeric value throws
        // NumberFormatException here.
        int giveMonry = Integer.parseInt(moneyBean.getGift());
        // With a gift, the first line reads full + amount + unit and the second shows the gift;
        // without one, only the amount shows.
        if (giveMonry > 0) {
            holder.oneText.setText(myContext.getResources().getString(R.string.full) + moneyBean.getAmount() + myContext.getResources().getString(R.string.unit));
            holder.twoText.setText(myContext.getResources().getString(R.string.give) + moneyBean.getGift() + myContext.getResources().getString(R.string.unit));
            holder.twoText.setVisibility(View.VISIBLE);
        } else {
            holder.oneText.setText(moneyBean.getAmount() + myContext.getResources().getString(R.string.unit));
            holder.twoText.setVisibility(View.GONE);
        }
        // Only the background differs between selected and unselected; both set white text.
        if (moneyBean.isClick()) {
            holder.gridLayout.setBackgroundResource(R.drawable.recharge_btn_bg_one);
            holder.oneText.setTextColor(ContextCompat.getColor(myContext, R.color.white));
            holder.twoText.setTextColor(ContextCompat.getColor(myContext, R.color.white));
        } else {
            holder.gridLayout.setBackgroundResource(R.drawable.recharge_btn_bg_two);
            holder.oneText.setTextColor(ContextCompat.getColor(myContext, R.color.white));
            holder.twoText.setTextColor(ContextCompat.getColor(myContext, R.color.white));
        }

        return contenView;
    }

    private class ViewHolder {
        LinearLayout gridLayout;
        TextView oneText;
        TextView twoText;
    }
}
