/*
 * Holds shared string keys; each value is its constant's name in lower case, so code that sends
 * and code that listens can match on the same text.
 */
package com.pelbenor.bike.map;

/**
 * Only static constants; nothing here needs an instance.
 */
public class BroadCastValues {
    public static final String SCAN_SUCCESS = "scan_success";
    public static final String SCAN_TWO_SUCCESS = "scan_two_success";
    public static final String SCAN_THREE_SUCCESS = "scan_three_success";
    public static final String UNLOCKING_SUCCESS = "unlocking_success";
    //获取车
    public static final String MAP_MOVE_END = "map_move_end";
    //获取车
    public static final String MAP_INIT_GET_BIKE = "map_init_get_bike";
    //常用地址添加
    public static final String COMMON_ADDRESS_DATA = "common_address_data";
    //地址搜索列表的item点击
    public static final String SEARCH_RESULT_ADDRESS_CLICK = "search_result_address_click";
    public static final String TRIP_LIST_UPDATE_DATA = "trip_list_update_data";
}
