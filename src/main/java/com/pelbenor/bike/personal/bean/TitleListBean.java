/*
 * Holds the text of one menu row; AccountActivity sets it from a string array.
 */
package com.pelbenor.bike.personal.bean;

/**
 * 列表的一行标题
 */
public class TitleListBean {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
