/*
 * A ListView that reads raw touches and turns a long enough drag into a refresh callback. Each
 * touch-down records the start point and whether the list was at its top or bottom. The matching
 * touch-up measures the drag and, past pullDistance, calls startRefresh. The refreshing flag then
 * blocks further callbacks until onRefreshComplete clears it and hides the header text that a
 * pull-down showed.
 */
package com.pelbenor.bike.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenor.bike.R;

/**
 * 在顶部往下拉、在底部往上拉（Mode.BOTH时）超过一段距离松开，触发刷新回调。
 * 列表带一个头部（刷新提示），所以item点击的position比数据下标大1
 */
public class PullToRefreshListView extends ListView implements PullToRefreshBase<ListView> {

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<ListView> listener;
    private boolean refreshing = false;
    private TextView headerText;
    /**
     * Minimum drag in pixels, 60dp scaled by density: for example 120px at density 2.
     */
    private int pullDistance;
    private float downY;
    private boolean downAtTop, downAtBottom;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (60 * getResources().getDisplayMetrics().density);
        View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        addHeaderView(header, null, false);
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener2<ListView> listener) {
        this.listener = listener;
    }

    @Override
    public void onRefreshComplete() {
        refreshing = false;
        headerText.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtTop = isAtTop();
                downAtBottom = isAtBottom();
                break;
            case MotionEvent.ACTION_UP:
                // Positive dy means a downward drag. The top and bottom checks use the state from
                // touch-down. With pullDistance 120, a 150px downward drag that began at the top
                // refreshes. A short list can be at both top and bottom, and the sign of dy then
                // picks the direction.
                float dy = ev.getY() - downY;
                if (dy > pullDistance && downAtTop) {
                    startRefresh(true);
                } else if (-dy > pullDistance && downAtBottom && mode == Mode.BOTH) {
                    startRefresh(false);
                }
                break;
            default:
                break;
        }
        // Every event still goes on to the ListView, so scrolling and item clicks work as usual.
        return super.dispatchTouchEvent(ev);
    }

    private void startRefresh(boolean pullDown) {
        // When this returns early, refreshing stays false, so a later pull can still fire.
        if (refreshing || listener == null) {
            return;
        }
        refreshing = true;
        if (pullDown) {
            headerText.setVisibility(View.VISIBLE);
            listener.onPullDownToRefresh(this);
        } else {
            listener.onPullUpToRefresh(this);
        }
    }

    //不刷新时头部高度为0，第一行数据在顶上就算到顶
    private boolean isAtTop() {
        // An empty list counts as both at the top and at the bottom. Otherwise the first visible
        // row may be the header or the first data row, and its top must sit at the padding edge.
        return getChildCount() == 0
                || (getFirstVisiblePosition() <= getHeaderViewsCount() && getChildAt(0).getTop() >= getListPaddingTop());
    }

    private boolean isAtBottom() {
        return getChildCount() == 0
                || (getLastVisiblePosition() >= getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getListPaddingBottom());
    }
}
