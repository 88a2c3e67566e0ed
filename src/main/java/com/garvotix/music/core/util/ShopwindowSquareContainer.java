/*
 * Places a container view and a title view, giving the container the parent's height minus one and
 * a half title heights and making the title exactly as wide as the container. Both children are
 * looked up by id in onFinishInflate, so both must exist in the inflated layout before the first
 * measure.
 */
package com.garvotix.music.core.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tj.megamusic.R;

public class ShopwindowSquareContainer extends LinearLayout {
    // Вью контейнер
    View container;
    // Вью заголовок
    View title;

    public ShopwindowSquareContainer(Context context) {
        super(context);
    }

    public ShopwindowSquareContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopwindowSquareContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = findViewById(R.id.container);
        title = findViewById(pro.userx.R.id.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // из высоты вычитаем высоту вью заголовка, умноженную на 1.5
        int numH = MeasureSpec.getSize(heightMeasureSpec);

        // The title is first measured with no limits only to learn its natural height. For
        // example, a height of 1000 with a 40 px title leaves 1000 - 60 = 940 for the container.
        title.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        numH -= title.getMeasuredHeight() * 1.5;
        container.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(numH, MeasureSpec.EXACTLY));

        title.measure(MeasureSpec.makeMeasureSpec(container.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(title.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // The view takes the container's width but keeps the full height it was offered, not the
        // sum of its children.
        setMeasuredDimension(container.getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
    }
}
