/*
 * Exposes an order number, the key that ComparatorByOrder sorts by.
 */
package com.garvotix.music.core.data.legacy.entity;

public interface IOrder {
    int getOrder();
}
