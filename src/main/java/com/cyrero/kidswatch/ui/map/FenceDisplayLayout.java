package com.cyrero.kidswatch.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that paints a fence circle behind its children at a set center and radius, both in
 * pixels.
 */
public class FenceDisplayLayout extends FrameLayout {

    private Paint fencePaint = new Paint();
    private Paint fenceStroke = new Paint();
    private int initRadius = 100;

    private int centerX;
    private int centerY;
    private boolean showFence = true;
    public FenceDisplayLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default. Clearing this flag lets the circle be drawn.
        setWillNotDraw(false);
        init();
    }

    public FenceDisplayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init();
    }
    public FenceDisplayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        init();
    }
    private void init(){
        // A translucent fill with alpha 0x44 under an opaque outline 2 pixels wide.
        fencePaint.setColor(0x44000044);
        fenceStroke.setColor(0xFF0000FF);
        fenceStroke.setStyle(Paint.Style.STROKE);
        fenceStroke.setStrokeWidth(2);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change resets the center to the middle of the view, e.g. 1080x1920 gives (540,
        // 960). This replaces any earlier setCenter call.
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showFence) {
            // Fill first, then the outline over it, both with the same radius.
            canvas.drawCircle(centerX, centerY, initRadius, fencePaint);
            canvas.drawCircle(centerX, centerY, initRadius, fenceStroke);
        }
    }

    /**
     * Draw arcs around a circle.
     *
     * @param canvas  The canvas object to draw.
     * @param startX  The x position of the start point.
     * @param startY  The y position of the start point.
     * @param angle   The divisor used for the angle computation.
     * @param centerX The center x of circle.
     * @param centerY The center y of circle.
     * @param radiusX The radius of circle.
     */
    public static void drawCircleCross(Canvas canvas, int startX, int startY, int angle,
                                       int centerX, int centerY, int radiusX) {
        RectF volRectf = new RectF(0, 0, 100, 100);
        RectF crossRectf = new RectF(centerX - radiusX, centerY + radiusX,
                centerX + radiusX, centerY - radiusX);
        int disY = Math.abs(centerY - startY);
        int disX = (centerX - startX);

        double sign = Math.atan2(disY, Math.abs(disX));
        double k = Math.acos(disX / angle);

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeJoin(Paint.Join.ROUND); // set the join to round you want
        mPaint.setStrokeCap(Paint.Cap.ROUND); // set the paint cap to round too
        mPaint.setStrokeWidth(3);

        canvas.drawArc(volRectf, 0, 90, false, mPaint);
        canvas.drawArc(crossRectf, 180, 270, false, mPaint);
    }
    public void showStaticFence(boolean show){
        showFence = show;
        invalidate();
    }
    /**
     * The value is used directly as the radius.
     */
    public void upDateFence(int FrenceHoleDiameter){
        this.initRadius = FrenceHoleDiameter;
        invalidate();
    }
    /**
     * Moves the center and redraws. A later size change resets it to the middle.
     */
    public void setCenter(int x, int y){
        centerX = x;
        centerY = y;
        invalidate();
    }
    public void setCenter(Point point){
        centerX = point.x;
        centerY = point.y;
        invalidate();
    }
}
