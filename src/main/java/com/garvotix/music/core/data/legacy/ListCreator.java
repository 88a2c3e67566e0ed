/*
 * Supplies successive values of T, one per call to next().
 */
package com.garvotix.music.core.data.legacy;

public interface ListCreator<T> {
	T next();
}
