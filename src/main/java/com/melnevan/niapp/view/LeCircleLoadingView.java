/*
 * Draws a circular loading indicator: a two-stroke arrow glyph inside a circle border, plus a ring
 * of small balls placed on that circle. The constructor builds the animators. The arrow sweep,
 * ball rotation, fade-in and border animators are grouped to play together, and the last three are
 * delayed by the sweep duration so they begin as the sweep ends. A separate animator runs the
 * sweep backwards. Each animator gets a listener holding this view. onDraw only reads the
 * package-visible fields state, arrowProgress, arrowAlpha, circleAlpha, ballAlpha and ballAngles,
 * which this class only initialises. All drawing goes through one shared paint, so every draw step
 * sets its own colour, alpha and style.
 */
package com.melnevan.niapp.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class LeCircleLoadingView extends View {
    int borderLength;

    private int arrowRotateTime;
    private int arrowMaxAngle;
    private int arrowColor;
    private int arrowStrokeWidth;
    private int arrowWidth;
    private int arrowUnit;
    /**
     * arrowProgress is a sweep angle from 0 to arrowMaxAngle (180). It sets both the canvas
     * rotation of the arrow and how far the arrow has collapsed in drawArrow.
     */
    int arrowAlpha;
    int arrowProgress;

    boolean ready;
    /**
     * onDraw only tests for STATE_REVERSING; any other state value takes the forward drawing
     * branch.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_ANIMATING = 1;
    private final int STATE_REVERSING = 2;
    int state;

    private int borderFadeAlpha;
    private int borderFadeInTime;
    private int borderColor;
    int circleAlpha;

    int ballRotateTime;
    private int ballFadeInTime;
    private int ballColor;
    private int ballCount;
    private int circleRadius;
    private float ballRadius;
    int ballDelay;
    int ballAlpha;
    /**
     * One rotation angle in degrees per ball. The array length, not ballCount, decides how many
     * balls onDraw draws.
     */
    float[] ballAngles;

    /**
     * Shared by the border, arrow and balls; each draw routine overwrites colour, alpha and stroke
     * settings before use.
     */
    private final TextPaint paint;
    private final Path path;
    private final ValueAnimator arrowAnimator;
    private final ValueAnimator borderAnimator;
    private final ValueAnimator ballRotateAnimator;
    private final ValueAnimator reverseAnimator;
    private final ValueAnimator fadeInAnimator;
    private final AnimatorSet animatorSet;
    final Interpolator interpolator;

    public LeCircleLoadingView(Context context) {
        this(context, null);
    }

    public LeCircleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeCircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LeCircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        path = new Path();
        circleAlpha = 0;
        ready = true;
        state = STATE_IDLE;

        // Easing curve from (0,0) to (1,1) with control points (1, 0.792) and (0.728, 0.785). It
        // rises steeply at first, then flattens. It is applied to the sweep, fade, border and
        // reverse animators but not to the ball rotation.
        Path cubicPath = new Path();
        cubicPath.moveTo(0, 0);
        cubicPath.cubicTo(1, 0.792F, 0.728F, 0.785F, 1, 1);

        interpolator = new PathInterpolator(cubicPath);

        arrowRotateTime = 300;
        arrowMaxAngle = 180;
        arrowColor = Color.WHITE;
        arrowStrokeWidth = dpToPx(metrics, 1);
        arrowWidth = dpToPx(metrics, 10);
        arrowUnit = arrowWidth / 4;
        arrowAlpha = 255;

        borderFadeAlpha = 0x90;
        borderFadeInTime = 300;
        borderColor = Color.WHITE;
        borderLength = 15;

        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        ballColor = Color.WHITE;
        paint.setColor(ballColor);

        ballRotateTime = 1000;
        ballFadeInTime = 300;
        circleRadius = dpToPx(metrics, 24);
        ballRadius = dpToPx(metrics, 1);
        ballCount = 8;
        ballDelay = 5;
        ballAlpha = 0;
        ballAngles = new float[ballCount];

        arrowAnimator = ValueAnimator.ofInt(0, arrowMaxAngle);
        arrowAnimator.setDuration(arrowRotateTime);
        arrowAnimator.setInterpolator(interpolator);
        arrowAnimator.addUpdateListener(new ArrowSweepUpdateListener(this));

        // Repeats indefinitely with the default interpolator. Its start delay equals the sweep
        // duration, so rotation begins when the arrow has finished.
        ballRotateAnimator = ValueAnimator.ofInt(0, 360);
        ballRotateAnimator.setDuration(ballRotateTime);
        ballRotateAnimator.setStartDelay(arrowRotateTime);
        ballRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ballRotateAnimator.addUpdateListener(new BallRotateUpdateListener(this));
        ballRotateAnimator.addListener(new BallRotateListener(this));

        fadeInAnimator = ValueAnimator.ofInt(0, 255);
        fadeInAnimator.setDuration(ballFadeInTime);
        fadeInAnimator.setInterpolator(interpolator);
        fadeInAnimator.setStartDelay(arrowRotateTime);
        fadeInAnimator.addUpdateListener(new AlphaFadeUpdateListener(this));
        fadeInAnimator.addListener(new FadeInListener(this));

        borderAnimator = ValueAnimator.ofInt(0, borderLength);
        borderAnimator.setDuration(borderFadeInTime);
        borderAnimator.setInterpolator(interpolator);
        borderAnimator.setStartDelay(arrowRotateTime);
        borderAnimator.addUpdateListener(new BorderLengthUpdateListener(this));

        animatorSet = new AnimatorSet();
        animatorSet.play(arrowAnimator).with(ballRotateAnimator).with(fadeInAnimator).with(borderAnimator);

        // Runs the same 0–180 range backwards over the same duration as the forward sweep.
        reverseAnimator = ValueAnimator.ofInt(arrowMaxAngle, 0);
        reverseAnimator.setDuration(arrowRotateTime);
        reverseAnimator.setInterpolator(interpolator);
        reverseAnimator.addUpdateListener(new ReverseSweepUpdateListener(this));
        reverseAnimator.addListener(new ReverseEndListener(this));
    }

    /**
     * Converts dp to px and rounds half up by adding 0.5 before truncating. For example, 10 dp at
     * density 2.625 gives 26.25 + 0.5, which becomes 26, so arrowUnit = 26 / 4 = 6.
     */
    private static int dpToPx(DisplayMetrics metrics, int dp) {
        float result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) (result + 0.5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);

        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);

        int contentW = sizeW - (getPaddingLeft() + getPaddingRight());
        int contentH = sizeH - (getPaddingTop() + getPaddingBottom());
        // Smallest content size that holds the circle plus a ball on its edge. At density 2 that
        // is 2·(48 + 2) = 100 px.
        float wellWidth = 2 * (circleRadius + ballRadius);
        // An AT_MOST spec, or any spec too small for the content (including UNSPECIFIED with size
        // 0), is replaced by an exact size of wellWidth plus padding, rounded. An EXACTLY spec at
        // least that large is kept as given.
        if (contentW < wellWidth || modeW == MeasureSpec.AT_MOST) {
            sizeW = (int) (wellWidth + getPaddingLeft() + getPaddingRight() + 0.5D);
            modeW = MeasureSpec.EXACTLY;
        }

        if (contentH < wellWidth || modeH == MeasureSpec.AT_MOST) {
            sizeH = (int) (wellWidth + getPaddingTop() + getPaddingBottom() + 0.5D);
            modeH = MeasureSpec.EXACTLY;
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeW, modeW);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeH, modeH);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // The scroll offset is added because the canvas is already translated by the scroll, so
        // the centre must be in scrolled coordinates.
        int centerX = width / 2 + getScrollX();
        int centerY = height / 2 + getScrollY();

        canvas.save();
        canvas.translate(centerX, centerY);

        // While reversing, the balls are not drawn. The arrow rotates the opposite way and is
        // mirrored vertically, and it disappears once arrowProgress reaches 0.
        if (state == STATE_REVERSING) {
            drawBorder(canvas, paint, circleAlpha);

            if (arrowProgress > 0) {
                canvas.save();
                canvas.rotate(-arrowProgress);
                canvas.scale(1, -1);
                drawArrow(canvas, paint, arrowProgress, arrowMaxAngle, arrowAlpha);
                canvas.restore();
            }
        } else {
            drawBorder(canvas, paint, circleAlpha);

            // Going forward, the arrow is hidden once the sweep reaches its full angle, which is
            // when the balls take over.
            if (arrowProgress < arrowMaxAngle) {
                canvas.save();
                canvas.rotate(arrowProgress);
                drawArrow(canvas, paint, arrowProgress, arrowMaxAngle, arrowAlpha);
                canvas.restore();
            }

            for (int i = 0; i < ballAngles.length; i++) {
                canvas.save();
                canvas.rotate(ballAngles[i]);
                // All balls share one colour and alpha. They are set for each ball because
                // drawBorder and drawArrow change the colour and alpha of the shared paint.
                paint.setColor(ballColor);
                paint.setAlpha(ballAlpha);
                // Each ball sits on the border circle, circleRadius above the centre before
                // rotation.
                canvas.drawCircle(0, -circleRadius, ballRadius, paint);
                canvas.restore();
            }
        }


        canvas.restore();
    }

    private void drawArrow(Canvas canvas, Paint paint, float progress, int maxAngle, int alpha) {
        canvas.save();
        // The extra −45° turns the L-shaped pair of strokes into an arrow-like pointer.
        canvas.rotate(-45);
        paint.setStrokeWidth(arrowStrokeWidth);
        paint.setColor(arrowColor);
        paint.setAlpha(alpha);

        // maxAngle / 2 is integer division (90 for 180). In the first half, the vertical stroke
        // shrinks from y = −3u toward 0 while the horizontal stroke stays whole. For example, at
        // progress 45 the factor is 1 − 90/180 = 0.5, so the stroke ends at −1.5u.
        if (progress < maxAngle / 2) {
            canvas.drawLine(-arrowUnit * 3, arrowUnit, arrowUnit, arrowUnit, paint);
            float f1 = -arrowUnit * 3;
            float f2 = 1.0F - progress * 2.0F / maxAngle;
            canvas.drawLine(arrowUnit, arrowUnit, arrowUnit, f1 * f2, paint);
        } else {
            // In the second half only the horizontal stroke remains, and its right end moves left
            // by (2p/max − 1)·arrowWidth. With u = 6 and arrowWidth = 24: at 135 it ends at 6 − 12
            // = −6, and at 180 at −18, which is zero length.
            canvas.drawLine(-arrowUnit * 3, arrowUnit, arrowUnit - (progress * 2.0F / maxAngle - 1) * arrowWidth, arrowUnit, paint);
        }

        canvas.restore();
    }

    private void drawBorder(Canvas canvas, Paint paint, int alpha) {
        // Skipped at alpha 0, leaving the paint untouched. Otherwise it strokes a full circle with
        // the ball radius as line width, then resets the style to FILL so the balls drawn
        // afterwards come out solid.
        if (alpha > 0) {
            paint.setColor(borderColor);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ballRadius);
            canvas.drawCircle(0, 0, circleRadius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // end() jumps the reverse animation to its final value and fires its end listeners, so a
        // reverse in progress completes when the view leaves the window.
        if (reverseAnimator != null && reverseAnimator.isRunning()) {
            reverseAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    public void setArrowColor(int color) {
        arrowColor = color;
    }

    /**
     * arrowUnit is the unit all arrow coordinates are built from, so it is recomputed here to stay
     * a quarter of the width.
     */
    public void setArrowWidth(int width) {
        arrowWidth = width;
        arrowUnit = arrowWidth / 4;
    }

    public void setArrowStrokeWidth(int width) {
        arrowStrokeWidth = width;
    }

    /**
     * The three delayed animators get the new value as their start delay, so they still begin when
     * the sweep ends. The reverse animator gets it as its duration, keeping it the same length as
     * the forward sweep.
     */
    public void setArrowRotateTime(int time) {
        if (arrowRotateTime != time) {
            arrowRotateTime = time;
            arrowAnimator.setDuration(arrowRotateTime);
            ballRotateAnimator.setStartDelay(arrowRotateTime);
            fadeInAnimator.setStartDelay(arrowRotateTime);
            borderAnimator.setStartDelay(arrowRotateTime);
            reverseAnimator.setDuration(arrowRotateTime);
        }
    }

    public void setBallRotateTime(int time) {
        if (ballRotateTime != time) {
            ballRotateTime = time;
            ballRotateAnimator.setDuration(ballRotateTime);
        }
    }

    public void setBorderFadeInTime(int time) {
        if (borderFadeInTime != time) {
            borderFadeInTime = time;
            borderAnimator.setDuration(borderFadeInTime);
        }
    }

    /**
     * onMeasure depends on this radius, so a relayout is requested as well as a redraw.
     */
    public void setCircleRadius(int radius) {
        if (circleRadius != radius) {
            circleRadius = radius;
            requestLayout();
            invalidate();
        }
    }

    public void setBallRadius(float radius) {
        if (ballRadius != radius) {
            ballRadius = radius;
            requestLayout();
            invalidate();
        }
    }

    public void setBallColor(int color) {
        ballColor = color;
    }

    public void setBallDelay(int delay) {
        ballDelay = delay;
    }

    /**
     * A new array starts with every angle at 0, stacking all balls at the top until the angles are
     * set again. An unchanged count keeps the existing angles.
     */
    public void setBallCount(int count) {
        if (ballCount != count) {
            ballCount = count;
            ballAngles = new float[ballCount];
        }
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setBallFadeInTime(int time) {
        if (ballFadeInTime != time) {
            ballFadeInTime = time;
            fadeInAnimator.setDuration(ballFadeInTime);
        }
    }
}
