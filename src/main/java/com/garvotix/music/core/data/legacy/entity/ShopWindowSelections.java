/*
 * Describes a shop window block with a layout type, a system name, its selections, two maps of
 * images keyed by integer, and localized names. getName picks a name for the current app language,
 * with fallbacks down to sysName.
 */
package com.garvotix.music.core.data.legacy.entity;

import android.content.Context;

import com.garvotix.music.core.util.Locale;

import java.util.ArrayList;
import java.util.HashMap;

import org.koin.java.standalone.KoinJavaComponent;

public class ShopWindowSelections implements IId {
    public static final String TYPE_SLIDER = "selection_slider";
    public static final String TYPE_DAYALBUM = "selection_day_album";
    public static final String TYPE_CAROUSEL = "selection_carousel";
    public static final String TYPE_VERTICAL = "selection_vertical";
    /**
     * Collects the four type constants.
     */
    public static final String[] TYPES = new String[] {
            TYPE_SLIDER, TYPE_DAYALBUM, TYPE_CAROUSEL, TYPE_VERTICAL
    };

    public int id;
    public String type;
    public String sysName;

    public final ArrayList<Selection> selections = new ArrayList<>();

    public final HashMap<Integer, String> selectionImagesSquare = new HashMap<>();
    public final HashMap<Integer, String> selectionImagesWide = new HashMap<>();

    public final HashMap<String, String> names = new HashMap<>();
    /**
     * Resolved from Koin when the object is constructed, so Koin must already be running.
     */
    private Context context = KoinJavaComponent.get(Context.class);

    @Override
    public int getId() {
        return id;
    }

    /**
     * An empty map returns sysName. Kazakh tries "kk" then "kz". Uzbek and Tajik try the current
     * code, then "kk", then "kz". Other languages try only the current code. For example, Uzbek
     * with only {"kk": "X"} gives "X".
     */
    public String getName() {
        if (names.size() == 0) {
            return sysName;
        } else {
            String name = null;
            final Locale.Language lang = Locale.INSTANCE.getCurrent();
            if (lang == Locale.Language.KAZAKH) {
                name = names.get("kk");
                if (name == null || name.isEmpty()) {
                    name = names.get("kz");
                }
            } else if (lang == Locale.Language.UZBEK || lang == Locale.Language.TAJIK) {
                name = names.get(Locale.INSTANCE.getCurrentCode());
                if (name == null || name.isEmpty()) {
                    name = names.get("kk");
                }
                if (name == null || name.isEmpty()) {
                    name = names.get("kz");
                }
            } else {
                name = names.get(Locale.INSTANCE.getCurrentCode());
            }
            // Only null triggers this fallback; an empty string for a non-Kazakh-family language
            // is returned as is. The fallback is the first value in HashMap iteration order, which
            // is not defined.
            if (name == null) {
                return names.values().iterator().next();
            }
            return name;
        }
    }

}
