package com.pelbenor.bike.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbenor.bike.R;
import com.pelbenor.bike.personal.bean.TransactionDetailBean;

import java.util.List;

/**
 * Lists account transactions, one row per TransactionDetailBean, with a divider between rows.
 */
public class TransactionDetailAdapter extends BaseAdapter {
    private Context myContext;
    private List<TransactionDetailBean> list;
    private LayoutInflater inflater;

    public TransactionDetailAdapter(Context context, List<TransactionDetailBean> list) {
        this.myContext = context;
        this.list = list;
        inflater = LayoutInflater.from(myContext);
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TransactionDetailBean getItem(int position) {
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
            contenView = inflater.inflate(R.layout.transaction_detail_adapter, null);
            holder.name = (TextView) contenView.findViewById(R.id.transaction_detail_name);
            holder.time = (TextView) contenView.findViewById(R.id.transaction_detail_time);
            holder.money = (TextView) contenView.findViewById(R.id.transaction_detail_money);
            holder.line = contenView.findViewById(R.id.transaction_detail_item_line);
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

        TransactionDetailBean transactionDetailBean = getItem(position);
        holder.name.setText(transactionDetailBean.getTypeStr());
        holder.time.setText(transactionDetailBean.getDate());
        // Type "2" is shown as income with "+"; types "1", "3" and "4" are shown as spending with
        // "-".
        String type = transactionDetailBean.getType();
        // Any type outside 1 to 4 sets no money text, so a recycled row keeps the previous item's
        // amount.
        if ("1".equals(type)) {
            holder.money.setText("-" + transactionDetailBean.getAmount() + myContext.getResources().getString(R.string.unit));
        } else if ("2".equals(type)) {
            holder.money.setText("+" + transactionDetailBean.getAmount() + myContext.getResources().getString(R.string.unit));
        } else if ("3".equals(type)) {
            holder.money.setText("-" + transactionDetailBean.getAmount() + myContext.getResources().getString(R.string.unit));
        } else if ("4".equals(type)) {
            holder.money.setText("-" + transactionDetailBean.getAmount() + myContext.getResources().getString(R.string.unit));
        }
        return contenView;
    }

    private class ViewHolder {
        TextView name;
        TextView time;
        TextView money;
        View line;
    }


}
