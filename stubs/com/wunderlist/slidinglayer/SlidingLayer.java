/*
 * Stand-in for the SlidingLayer view of the sliding-layer library, which no package registry
 * serves. It keeps what the app calls: a panel that is hidden until opened. It does not slide by
 * gesture and does not animate.
 */
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    // this stand-in never slides by gesture
    public void setSlidingEnabled(boolean slidingEnabled) {
    }

    /**
     * Ignores smoothAnim; the library animates the opening scroll when it is true.
     */
    public void openLayer(boolean smoothAnim) {
        setVisibility(VISIBLE);
    }

    public void closeLayer(boolean smoothAnim) {
        setVisibility(GONE);
    }
}
