/*
 * Exposes an integer id, the key that ComparatorById sorts by.
 */
package com.garvotix.music.core.data.legacy.entity;

public interface IId {
    public int getId();
}
