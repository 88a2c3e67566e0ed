/*
 * Pairs one shop window block with an untyped list of items shown in it.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.util.ArrayList;
import java.util.List;

public class ShopWindowWithItems {
    public ShopWindowSelections shopwindow;
    public final List<Object> items = new ArrayList<>();
}
