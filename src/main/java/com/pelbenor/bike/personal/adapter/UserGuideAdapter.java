/*
 * Shows a fixed String array in a ListView, one text row per entry, with the array index as both
 * position and id.
 */
package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbenor.bike.R;

/**
 * 用户指南的条目
 */
public class UserGuideAdapter extends BaseAdapter {
    private String[] data;
    private LayoutInflater inflater;

    public UserGuideAdapter(Context context, String[] data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Dereferences the array directly, so callers must pass an array, even an empty one.
        return data.length;
    }

    @Override
    public String getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contenView, ViewGroup parent) {
        // Recycled rows are reused; a new row is inflated only when the convert view is null.
        if (contenView == null) {
            contenView = inflater.inflate(R.layout.adapter_user_guide_item, null);
        }
        TextView text = (TextView) contenView.findViewById(R.id.user_guide_item_text);
        text.setText(getItem(position));
        return contenView;
    }
}
