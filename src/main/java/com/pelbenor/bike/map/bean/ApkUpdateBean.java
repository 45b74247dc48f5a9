/*
 * Holds the download address and release notes of a newer app version, read through two getters.
 */
package com.pelbenor.bike.map.bean;

/**
 * 新版本信息
 */
public class ApkUpdateBean {

    private String url;//apk 下载地址
    private String content;//更新说明

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
