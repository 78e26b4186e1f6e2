/*
 * Draws a set of balls, each a drawable at an (x, y) point, and spins the whole view with a
 * repeating rotation animation. Each animation frame calls back into the view, which invalidates
 * itself so that onDraw repaints the balls at the new angle. The two-argument constructor reads
 * the layout width and height. The colour list is held separately and can be swapped through its
 * setter, with a six-colour default on offer.
 */
package com.letv.shared.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;

public class LeLoadingView extends View implements ValueAnimator.AnimatorUpdateListener {
    private ObjectAnimator rotateAnimator;
    private int width;
    private int height;
    private float ballSize;
    /**
     * Six balls; this sets the starting capacity of both lists and matches the six default
     * colours.
     */
    private int ballNum = 6;
    private ArrayList<Ball> balls = new ArrayList<>(ballNum);
    private ArrayList<Integer> colorList = new ArrayList<>(ballNum);
    private AnimListener animListener;
    private boolean cancelAnim;

    public LeLoadingView(Context context) {
        super(context);
    }

    public LeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is the width and index 1 is the height, following the order of this attribute
        // array.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        // Both sizes stay -1 when the attribute is absent; match_parent and wrap_content give -1
        // and -2.
        this.width = a.getLayoutDimension(0, -1);
        this.height = a.getLayoutDimension(1, -1);
        // The TypedArray goes back to the framework's pool here, so no reads may follow.
        a.recycle();
    }

    /**
     * Builds a new list on each call and leaves colorList unchanged.
     */
    public ArrayList<Integer> getDefaultColorList() {
        ArrayList<Integer> array = new ArrayList<>(this.ballNum);
        array.add(Color.parseColor("#ed1e20"));
        array.add(Color.parseColor("#6c24c6"));
        array.add(Color.parseColor("#1ab1eb"));
        array.add(Color.parseColor("#8ad127"));
        array.add(Color.parseColor("#ffd800"));
        array.add(Color.parseColor("#ff8a00"));
        return array;
    }


    private ObjectAnimator getRotateAnim() {
        // Animates the view's own rotation property from 0 to 360 degrees.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("rotation", 0.0F, 360.0F)).setDuration(900L);
        // It repeats forever. With the linear interpolator this gives a steady turn every 900 ms.
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        // With this listener, each frame reaches onAnimationUpdate, which triggers a redraw.
        anim.addUpdateListener(this);
        return anim;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each ball's drawable is drawn centred on its position
        Iterator<Ball> iterator = this.balls.iterator();
        while (iterator.hasNext()) {
            Ball ball = iterator.next();
            canvas.translate(ball.x - this.ballSize / 2.0F, ball.y - this.ballSize / 2.0F);
            ball.drawable.draw(canvas);
            // Undoing the shift puts the canvas back at the view origin for the next ball. For
            // example, a ball at (50, 40) with ballSize 20 is drawn at an offset of (40, 30).
            canvas.translate(-ball.x + this.ballSize / 2.0F, -ball.y + this.ballSize / 2.0F);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Tells the framework that nothing drawn here overlaps, so alpha changes need no offscreen
        // layer.
        return false;
    }

    public int getBallNum() {
        return this.ballNum;
    }

    public ArrayList<Integer> getColorList() {
        // Returns the held list itself, not a copy.
        return this.colorList;
    }

    public void setColorList(ArrayList<Integer> colorList) {
        this.colorList = colorList;
    }

    public LeLoadingView.AnimListener getAnimListener() {
        return this.animListener;
    }

    public void setAnimListener(LeLoadingView.AnimListener animListener) {
        this.animListener = animListener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        this.invalidate();
    }

    public void setCancelAnim(boolean cancel) {
        this.cancelAnim = cancel;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator may never have been created. Cancelling it stops the endless repeat once
        // the view leaves its window.
        if (this.rotateAnimator != null) {
            this.rotateAnimator.cancel();
        }
    }

    public static interface AnimListener {
    }

}
