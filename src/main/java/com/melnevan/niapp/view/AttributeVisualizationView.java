/*
 * Draws a three-axis radar chart shaped as an equilateral triangle, centred horizontally and
 * resting triangleMargin above the bottom edge. The constructor loads sizes, colours and label
 * strings once and measures the label widths. onDraw derives all geometry from triangleSide: it
 * fills the outer triangle, draws axes from the centroid to each vertex, and places one point on
 * each axis by its progress value. It then outlines and tints the triangle those three points form
 * and writes a label beyond each vertex.
 */
package com.melnevan.niapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.melnevan.niapp.R;

public class AttributeVisualizationView extends View {
    /**
     * Each progress is a percentage along its axis: 0 puts the point on the centroid and 100 on
     * the vertex. Values outside 0–100 push the point past the vertex or across the centre. They
     * are read only in onDraw.
     */
    public int leftProgress;
    public int rightProgress;
    public int topProgress;
    /**
     * Approximation of √3 used to derive the equilateral triangle's height from its side.
     */
    private final float sqrt3 = 1.732F;
    private final int pointCount = 5;

    private int trackingLabelWidth;
    private int shareLabelWidth;
    private int mapLabelWidth;

    private int triangleSide;
    private int triangleMargin;

    private String trackingLabel;
    private String mapLabel;
    private String shareLabel;

    private Paint backgroundPaint;
    private Paint strokePaint;
    private Paint pointPaint;
    private Paint translucentPaint;
    private Paint labelPaint;

    public AttributeVisualizationView(Context context) {
        this(context, null);
    }

    public AttributeVisualizationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttributeVisualizationView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AttributeVisualizationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Resources resources = context.getResources();
        triangleSide = (int) resources.getDimension(R.dimen.triangle_side);
        triangleMargin = (int) resources.getDimension(R.dimen.triangle_margin);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.profile_attribute_visualization_background));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(resources.getColor(R.color.white));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        pointPaint = new Paint();
        pointPaint.setColor(resources.getColor(R.color.white));
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setAntiAlias(true);
        pointPaint.setStrokeWidth(3);

        translucentPaint = new Paint();
        translucentPaint.setColor(resources.getColor(R.color.profile_attribute_translucent_white));
        translucentPaint.setStyle(Paint.Style.FILL);
        translucentPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(resources.getColor(R.color.profile_attribute_visualization_background));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(50);

        trackingLabel = resources.getString(R.string.profile_tracking);
        shareLabel = resources.getString(R.string.profile_share);
        mapLabel = resources.getString(R.string.profile_map);

        // Widths are measured once here because the label strings and labelPaint are only set in
        // this constructor; onDraw uses them to right-align the left label and centre the top one.
        trackingLabelWidth = (int) labelPaint.measureText(trackingLabel);
        shareLabelWidth = (int) labelPaint.measureText(shareLabel);
        mapLabelWidth = (int) labelPaint.measureText(mapLabel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int centerW = width / 2;

        int bottom = height - triangleMargin;

        // unit is a third of the triangle's height (side·√3/6), so the height is 3 units and the
        // centroid sits 1 unit above the base. For a side of 300: 300·1.732/6 = 86.6, truncated to
        // 86, so top = bottom − 258.
        int unit = (int) (triangleSide * sqrt3 / 6);
        int twoUnits = 2 * unit;
        // triangleSide / 2 is integer division, so an odd side loses a pixel: 301 gives a
        // half-width of 150.
        int left = centerW - triangleSide / 2;
        int top = bottom - unit * 3;
        int right = centerW + triangleSide / 2;

        Path outsideTriangle = new Path();

        outsideTriangle.moveTo(left, bottom);
        outsideTriangle.lineTo(centerW, top);
        outsideTriangle.lineTo(right, bottom);
        outsideTriangle.lineTo(left, bottom);
        outsideTriangle.close();

        canvas.drawPath(outsideTriangle, backgroundPaint);

        // Centroid: one unit above the base, two units below the apex.
        int centerH = bottom - unit;
        canvas.drawLine(centerW, centerH, left, bottom, strokePaint);
        canvas.drawLine(centerW, centerH, centerW, top, strokePaint);
        canvas.drawLine(centerW, centerH, right, bottom, strokePaint);

        // The left axis runs from the centroid to (left, bottom), i.e. half a side horizontally
        // and one unit down. With side 300, unit 86 and leftProgress 50: x1 = centerW − 75 and y1
        // = centerH + 43.
        float f1 = leftProgress * 1.0F / 100;
        int x1 = (int) (centerW - triangleSide / 2 * f1);
        int y1 = (int) (centerH + unit * f1);

        float f2 = topProgress * 1.0F / 100;
        int x2 = centerW;
        // At topProgress 100, y2 = centerH − 2·unit, which equals top.
        int y2 = (int) (centerH - twoUnits * f2);

        float f3 = rightProgress * 1.0F / 100;
        int x3 = (int) (centerW + triangleSide / 2 * f3);
        int y3 = (int) (centerH + unit * f3);

        // The dots are nudged outward along each axis by about 4.3 px sideways and 2 px down, or 5
        // px up on the top axis. A width-3 stroke on radius 5 spans radii 3.5 to 6.5.
        canvas.drawCircle(x1 - (0.5F * sqrt3) * 5, y1 + 2, 5, pointPaint);
        canvas.drawCircle(x2, y2 - 5, 5, pointPaint);
        canvas.drawCircle(x3 + (0.5F * sqrt3) * 5, y3 + 2, 5, pointPaint);

        // Filling the same circles in the background colour covers the inner part of each ring.
        // Only the band from radius 5 to 6.5 stays white, so this pass must come after the stroke
        // pass.
        canvas.drawCircle(x1 - (0.5F * sqrt3) * 5, y1 + 2, 5, backgroundPaint);
        canvas.drawCircle(x2, y2 - 5, 5, backgroundPaint);
        canvas.drawCircle(x3 + (0.5F * sqrt3) * 5, y3 + 2, 5, backgroundPaint);

        Path insideTriangle = new Path();
        insideTriangle.moveTo(x1, y1);
        insideTriangle.lineTo(x2, y2);
        insideTriangle.lineTo(x3, y3);
        insideTriangle.lineTo(x1, y1);
        insideTriangle.close();

        // The white outline goes first and the translucent fill is laid over it, softening the
        // inner half of the stroke.
        canvas.drawPath(insideTriangle, pointPaint);
        canvas.drawPath(insideTriangle, translucentPaint);

        // drawText takes the left edge and the baseline. The tracking label ends 50 px left of the
        // left vertex. The map label is centred 50 px above the apex. The share label starts 50 px
        // right of the right vertex.
        canvas.drawText(trackingLabel, left - trackingLabelWidth - 50, bottom, labelPaint);
        canvas.drawText(mapLabel, centerW - mapLabelWidth / 2, top - 50, labelPaint);
        canvas.drawText(shareLabel, right + 50, bottom, labelPaint);
    }
}
