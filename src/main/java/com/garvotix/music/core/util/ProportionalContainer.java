/*
 * Sizes a FrameLayout so that one side is a set multiple of the other. With no ratio set, it
 * measures as a plain FrameLayout. Ratios come from styled attributes in the constructor or from
 * the setters, which request a new layout. onMeasure then works out the missing side from the side
 * the parent fixes, or from the result of a first measuring pass.
 */
package com.garvotix.music.core.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvotix.music.R;

/**
 * Класс для контейнера вью, который пропорционально себе из своих размеров строит размеры вью, или занимает весь родительский
 */
public class ProportionalContainer extends FrameLayout {

    /**
     * This width-from-height multiplier is checked first in onMeasure, so a positive value wins
     * over hFromW.
     */
    float wFromH;
    float hFromW;

    public ProportionalContainer(@NonNull Context context) {
        this(context, null);
    }

    public ProportionalContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProportionalContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Styleable index 1 feeds wFromH and index 0 feeds hFromW. Both default to 0, which means
        // no ratio.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProportionalContainer);
        wFromH = typedArray.getFloat(1, 0);
        hFromW = typedArray.getFloat(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wFromH == 0 && hFromW == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // With an exact height of 400 and a wFromH of 0.5, the width spec becomes exactly 200 with
        // the same mode. The int cast drops any fraction.
        if (wFromH > 0) {
            int mH = MeasureSpec.getMode(heightMeasureSpec);
            if (mH == MeasureSpec.EXACTLY) {
                    int numW = MeasureSpec.getSize(heightMeasureSpec);
                    int width = (int) (numW * wFromH);
                    width = MeasureSpec.makeMeasureSpec(width, mH);
                    super.onMeasure(width, heightMeasureSpec);
            } else {
                // When the height is not fixed, a normal pass finds the content height. A second
                // pass then pins both sides: a height of 300 with a wFromH of 2 gives an exact
                // width of 600.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int measuredHeight = getMeasuredHeight();
                int width = (int) (measuredHeight * wFromH);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            }
        } else if (hFromW > 0) {
            int mW = MeasureSpec.getMode(widthMeasureSpec);
            if (mW == MeasureSpec.EXACTLY) {
                int numH = MeasureSpec.getSize(widthMeasureSpec);
                int height = (int) (numH * hFromW);
                height = MeasureSpec.makeMeasureSpec(height, mW);
                super.onMeasure(widthMeasureSpec, height);
            } else {
                // This is the same two-pass method in the other direction: the measured width
                // times hFromW becomes the exact height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int measuredWidth = getMeasuredWidth();
                int height = (int) (measuredWidth * hFromW);
                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    public void setWFromH(float wFromH) {
        this.wFromH = wFromH;
        requestLayout();
    }
    public void setHFromW(float hFromW) {
        this.hFromW = hFromW;
        requestLayout();
    }
}
