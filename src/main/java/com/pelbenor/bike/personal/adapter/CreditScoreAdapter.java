package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.bean.CreditScoreBean;

import java.util.List;

/**
 * Lists credit score changes, one row per CreditScoreBean; the list is held by reference, so
 * changes to it show after notifyDataSetChanged.
 */
public class CreditScoreAdapter extends BaseAdapter {
    private Context myContext;
    private List<CreditScoreBean> list;
    private LayoutInflater inflater;

    public CreditScoreAdapter(Context context, List<CreditScoreBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CreditScoreBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Rows are recycled: every view state set here must be set on both branches, or a reused row
     * keeps the previous item's state.
     */
    @Override
    public View getView(int position, View contenView, ViewGroup parent) {
        ViewHolder holder;
        if (contenView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so layout params on the row's root are not applied.
            contenView = inflater.inflate(R.layout.credit_score_adapter, null);
            holder.name = (TextView) contenView.findViewById(R.id.credit_score_name);
            holder.time = (TextView) contenView.findViewById(R.id.credit_score_time);
            holder.count = (TextView) contenView.findViewById(R.id.credit_score_count);
            holder.line = contenView.findViewById(R.id.credit_score_item_line);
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

        CreditScoreBean creditScoreBean = getItem(position);
        holder.name.setText(creditScoreBean.getRule_name());
        holder.time.setText(creditScoreBean.getDate());
        String type = creditScoreBean.getRule_type();
        // Type "1" adds, "2" subtracts and "3" shows the count with no sign; any other type shows
        // no count.
        if ("1".equals(type)) {
            holder.count.setText(myContext.getResources().getString(R.string.credit) + " + " + creditScoreBean.getCount());
        } else if ("2".equals(type)) {
            holder.count.setText(myContext.getResources().getString(R.string.credit) + " - " + creditScoreBean.getCount());
        } else if ("3".equals(type)) {
            holder.count.setText(myContext.getResources().getString(R.string.credit) + " " + creditScoreBean.getCount());
        } else {
            holder.count.setText("");
        }
        return contenView;
    }

    private class ViewHolder {
        TextView name;
        TextView time;
        TextView count;
        View line;
    }
}
