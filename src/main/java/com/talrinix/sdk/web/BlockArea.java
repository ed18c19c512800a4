/*
 * Holds one rectangle set in CSS pixels, converts it to view pixels with the screen density, and
 * hit-tests points against it; calculate must run after the setters and before isBlockArea, or the
 * bounds stay at zero or at old values.
 */
package com.talrinix.sdk.web;

import android.content.Context;

/**
 * A rectangle of a page, given in CSS pixels and scaled to view pixels by calculate.
 */
public class BlockArea {
    private double left;
    private double top;
    private double width;
    private double height;
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;

    public void setLeft(double left) {
        this.left = left;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void calculate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mLeft = (float) (left * density);
        mTop = (float) (top * density);
        // Example: left 10, width 50 at density 2 gives 20 to 120.
        mRight = (float) ((left + width) * density);
        mBottom = (float) ((top + height) * density);
    }

    /**
     * Edges count as inside.
     */
    public boolean isBlockArea(float x, float y) {
        return x >= mLeft && x <= mRight && y >= mTop && y <= mBottom;
    }
}
