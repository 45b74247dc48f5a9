/*
 * Contract for a view that reports finished pull-down and pull-up gestures to a listener. A mode
 * chooses which of the two directions count, and onRefreshComplete re-arms the view after a
 * refresh.
 */
package com.pelbenor.bike.refresh;

import android.view.View;

/**
 * 可以下拉刷新、上拉加载更多的控件
 */
public interface PullToRefreshBase<T extends View> {

    enum Mode {
        //只能下拉刷新
        PULL_FROM_START,
        //下拉刷新和上拉加载
        BOTH
    }

    interface OnRefreshListener2<V extends View> {
        //拉过顶部松开
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        //拉过底部松开
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    void setMode(Mode mode);

    void setOnRefreshListener(OnRefreshListener2<T> listener);

    //数据加载完后调用，才能再次刷新
    void onRefreshComplete();
}
