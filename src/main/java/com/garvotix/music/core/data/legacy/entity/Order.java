/*
 * String keys that name the separate orderings for the shopwindow, showcase, player, categories
 * and stations. Each value is distinct, and ORDER_TMP_ORDER is the only one that ends with an
 * underscore.
 */
package com.garvotix.music.core.data.legacy.entity;

public class Order {

    public static final String ORDER_SHOPWINDOW_BNEWS = "sw_bnews_order";
    public static final String ORDER_SHOPWINDOW_NEWS = "sw_news_order";
    public static final String ORDER_SHOWCASE = "sc_order";
    public static final String ORDER_PLAYER_ORDER = "player_order";
    public static final String ORDER_PLAYER_MIXED = "player_mixed";
    public static final String ORDER_TMP_ORDER = "tmp_order_";
    public static final String ORDER_SHOPWINDOWS = "sw_order";
    public static final String ORDER_CATEGORIES = "categories_order";
    public static final String ORDER_STATIONS = "stations_order";
}
