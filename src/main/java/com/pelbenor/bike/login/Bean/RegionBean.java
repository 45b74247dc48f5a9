/*
 * A region entry for a selectable list. The id and name can only be read, while the caller sets
 * index and select to track list position and the tick. It is Serializable, so it can be put in an
 * Intent or Bundle.
 */
package com.pelbenor.bike.login.Bean;

import java.io.Serializable;

/**
 * 地区
 */
public class RegionBean implements Serializable {

    private String id;
    private String name;
    private int index;//在列表中的位置
    private boolean select;//是否选中

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
