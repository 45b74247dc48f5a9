package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.bean.MyTripBean;
import com.pelbenor.bike.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists past trips with date, fare, pay state, bike number, duration, distance and calories.
 */
public class TripAdapter extends BaseAdapter {
    private Context myContext;
    private List<MyTripBean> list;
    private LayoutInflater inflater;

    /**
     * Replaces the list without notifying; call notifyDataSetChanged afterwards so the divider
     * logic sees the new size.
     */
    public void setList(List<MyTripBean> list) {
        this.list = list;
    }

    public TripAdapter(Context context, List<MyTripBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyTripBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contenView, ViewGroup parent) {
        ViewHolder holder = null;
        if (contenView == null) {
            holder = new ViewHolder();
            contenView = inflater.inflate(R.layout.adapter_trip_item, null);
            holder.tripDateInfo = (TextView) contenView.findViewById(R.id.trip_date_info);
            holder.tripPayState = (TextView) contenView.findViewById(R.id.pay_state_text);
            holder.tripNumber = (TextView) contenView.findViewById(R.id.trip_bike_number);
            holder.tripDuration = (TextView) contenView.findViewById(R.id.trip_duration_values);
            holder.tripDistance = (TextView) contenView.findViewById(R.id.trip_distance_values);
            holder.tripEnergy = (TextView) contenView.findViewById(R.id.trip_energy_values);
            holder.line = contenView.findViewById(R.id.trip_item_line);
            contenView.setTag(holder);
        } else {
            holder = (ViewHolder) contenView.getTag();
        }
        // No divider below the last item
        if (position == list.size() - 1) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
        MyTripBean myTripBean = getItem(position);

        String status = myTripBean.getStatus();
        // Status "0" is unpaid and "1" complete; any other status keeps the recycled row's text
        // and colour.
        if ("0".equals(status)) {
            holder.tripPayState.setText(myContext.getResources().getString(R.string.no_pay));
            holder.tripPayState.setTextColor(ContextCompat.getColor(myContext, R.color.add_card_color));
        } else if ("1".equals(status)) {
            holder.tripPayState.setText(myContext.getResources().getString(R.string.already_complete));
            holder.tripPayState.setTextColor(ContextCompat.getColor(myContext, R.color.add_card_gray));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm");
        // The date string is converted to a millisecond stamp by CommonUtils.dateToStamp, then
        // reformatted as "yyyy/MM/dd-HH:mm".
        Date t = new Date(Long.valueOf(CommonUtils.dateToStamp(myTripBean.getDate())));
        String time = sdf.format(t);
        // The row reads date, a dash, then the amount and unit, e.g. "2020/03/15-08:30-2 unit".
        holder.tripDateInfo.setText(time + "-" + myTripBean.getAmount() + myContext.getResources().getString(R.string.unit));
        holder.tripNumber.setText(myTripBean.getBikeUseVo().getNumber());
        holder.tripDuration.setText(myTripBean.getBikeUseVo().getDuration() + myContext.getResources().getString(R.string.trip_min));

        // Distance comes in metres; show kilometres above 1000 m
        double bDistance = Double.parseDouble(myTripBean.getBikeUseVo().getDistance());
        // Exactly 1000 m stays in metres; 1500 m shows as 1.5 km via one-decimal rounding.
        if (bDistance > 1000) {
            bDistance = bDistance / 1000;
            holder.tripDistance.setText(CommonUtils.DoubleRetainOne(bDistance) + myContext.getResources().getString(R.string.trip_km));
        } else {
            holder.tripDistance.setText(CommonUtils.DoubleRetainOne(bDistance) + myContext.getResources().getString(R.string.trip_m));
        }
        // The calorie string must parse as a double; a null or empty value throws.
        holder.tripEnergy.setText(CommonUtils.DoubleRetainOne(Double.parseDouble(myTripBean.getBikeUseVo().getCalorie())) + myContext.getResources().getString(R.string.trip_kca));

        return contenView;
    }

    private class ViewHolder {
        TextView tripDateInfo;
        TextView tripPayState;
        TextView tripNumber;
        TextView tripDuration;
        TextView tripDistance;
        TextView tripEnergy;
        View line;
    }
}
