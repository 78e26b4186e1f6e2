package com.letv.shared.widget;

import android.graphics.drawable.Drawable;

/**
 * One ball of LeLoadingView: the drawable drawn centred on (x, y).
 */
public class Ball {
    public float x;
    public float y;
    public Drawable drawable;
}
