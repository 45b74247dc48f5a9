/*
 * Feeds a ListView with one text row per TitleListBean title, reusing recycled rows.
 */
package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.bean.TitleListBean;

import java.util.List;

/**
 * 个人中心、设置的标题列表
 */
public class AccountAdapter extends BaseAdapter {
    private List<TitleListBean> list;
    private LayoutInflater inflater;

    public AccountAdapter(Context context, List<TitleListBean> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces only the list reference. The ListView shows the new rows only after
     * notifyDataSetChanged is called.
     */
    public void setList(List<TitleListBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TitleListBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View contenView, ViewGroup parent) {
        // Reuses the recycled row when the ListView passes one, and inflates a new row only when
        // it passes null.
        if (contenView == null) {
            contenView = inflater.inflate(R.layout.adapter_account_item, null);
        }
        TextView title = (TextView) contenView.findViewById(R.id.account_item_title);
        title.setText(getItem(position).getTitle());
        return contenView;
    }
}
