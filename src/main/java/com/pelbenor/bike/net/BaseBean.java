/*
 * A generic wrapper that pairs the response status code with a payload of type T.
 */
package com.pelbenor.bike.net;

/**
 * 后台返回数据的通用外层：code 为状态码，data 为数据
 */
public class BaseBean<T> {

    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
