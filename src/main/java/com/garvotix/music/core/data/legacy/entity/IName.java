/*
 * Exposes a name, the key that ComparatorByName sorts by.
 */
package com.garvotix.music.core.data.legacy.entity;

public interface IName {
    public String getName();
}
