/*
 * Draws a horizontal bar chart. Each label gets a slot mSpace pixels from the next, and each bar
 * is a rounded pill made of circles and a rectangle. The measured width grows with the number of
 * labels, so the chart can scroll inside a HorizontalScrollView. Labels and series are set
 * separately, and a bar slot is drawn for every label, with a bare circle wherever no series item
 * exists. A tap is handled in two steps: the touch listener records where the finger went down,
 * then the click listener hit-tests that point to pick the selected bar, redraw, and notify the
 * callback. startAnimator moves phaseY from 0 to 1, revealing the chart from the bottom up through
 * a clip rectangle.
 */
package com.cyrero.kidswatch.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.cyrero.kidswatch.R;

import java.util.ArrayList;

/**
 * 柱形图的控件，减少和添加时，该控件宽度改变
 *
 */

public class BarChartView extends View {
    private OnSelectedChangeCallback mChangeCb;

    private ArrayList<String> mLabels;
    private ArrayList<StatisticsItem> mSeries;

    private int mBarColor;
    private int mTextColor;
    private int mSelectedColor;

    /**
     * Horizontal distance in pixels between the centers of neighbouring slots. init replaces it
     * with the label_space attribute, which defaults to 150.
     */
    private int mSpace = 150;
    private float mDownX;
    private float mDownY;
    /**
     * Index of the highlighted bar and label; initData sets it to -1, meaning none.
     */
    private int mSelected;
    private float mTextHeight;
    private float mTextWidth;

    private static final int INTER_BOTTOM = 50;
    private static final int LINE_HEIGHT = 30;
    private static final float POINT_RADIUS = 20.0F;

    private float mRadius = 20;

    private float mTextSize;
    private TextPaint mTextPaint;
    private Paint mBarPaint;
    private Paint mLinePaint;

    /**
     * Reveal fraction from 0 to 1, set by the animator through setPhaseY; at 1 the whole chart is
     * drawn.
     */
    private float mPhaseY;
    /**
     * Mileage that maps to full bar height. It is replaced by 100 when every value is zero, so the
     * scale factors never divide by zero.
     */
    private int mMaxValue;

    public BarChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * This setter does not request layout or a redraw, so the new width only takes effect at the
     * next measure pass.
     */
    public void setLabels(ArrayList<String> labels) {
        if (labels != null) {
            mLabels = labels;
        }
    }

    public void setSeries(ArrayList<StatisticsItem> series) {
        if (series != null) {
            mSeries = series;
            // Example: mileages 3, 8 and 5 give mMaxValue 8.
            mMaxValue = getMaxSeriesValue();
            if (mMaxValue == 0) {
                mMaxValue = 100;
            }
            invalidate();
        }
    }

    /**
     * This method neither bounds-checks nor redraws. With a callback set, the index must be valid
     * in mSeries. Unlike a tap, it notifies the callback even when the index is unchanged.
     */
    public void setSelected(int index) {
        mSelected = index;
        if (mChangeCb != null) {
            mChangeCb.onSelectedChange(mSeries.get(mSelected));
        }
    }

    public void setChangeCallback(OnSelectedChangeCallback cb) {
        mChangeCb = cb;
    }

    private int getPosition(int index) {
        if (index < 0) {
            index = 0;
        } else if (index >= mSeries.size()) {
            index = mSeries.size() - 1;
        }

        // The index is clamped into the series, and the result is the slot offset minus one
        // diameter. Example: mSpace 150, radius 20 and index 3 give 450 - 40 = 410.
        return index * (mSpace) - (int) mRadius * 2;
    }

    public void showSelected(HorizontalScrollView hsv) {
        if (hsv == null) {
            return;
        }
        int swidth = getWidth();
        int sx = getPosition(mSelected);
        int halfWidth = swidth / 2;
        // Scrolls to the selected slot's position minus half of this view's own width, but never
        // below 0. Example: width 1000 and sx 710 scroll to 210, while sx 410 scrolls to 0.
        int x = (sx > halfWidth ? sx - halfWidth : 0);
        hsv.scrollTo(x, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
            attrs,
            R.styleable.BarChartView,
            defStyle,
            0);

        mTextColor = a.getColor(
            R.styleable.BarChartView_text_color,
            ContextCompat.getColor(getContext(), R.color.grey_text_two));

        mTextSize = a.getDimension(
            R.styleable.BarChartView_text_size,
                getResources().getDimension(R.dimen.text_size_small));

        mBarColor = a.getColor(
            R.styleable.BarChartView_bar_color,
            ContextCompat.getColor(getContext(), R.color.grey));

        mSelectedColor = a.getColor(
            R.styleable.BarChartView_selected_color,
            ContextCompat.getColor(getContext(), R.color.blue_bar));

        mSpace =
            a.getDimensionPixelOffset(R.styleable.BarChartView_label_space, 150);

        // getDimension returns pixels; when the attribute is absent, the fallback of 20 is used as
        // raw pixels.
        mRadius =
            a.getDimension(R.styleable.BarChartView_point_radius, POINT_RADIUS);

        a.recycle();

        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {

                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                }
                // Returning false lets the event continue, so the click listener still fires and
                // reads the coordinates recorded here.
                return false;
            }
        });

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                changeSelectedPoint(mDownX, mDownY);
            }
        });

        // Update TextPaint and text measurements from attributes
        initPaintAndMeasurements();
        initData();
    }

    private void initPaintAndMeasurements() {

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Full font height from top to bottom. It is used to keep the axis line and the bars above
        // the label row.
        mTextHeight = fontMetrics.bottom - fontMetrics.top;

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(mBarColor);
        mBarPaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStrokeWidth(5);
        mLinePaint.setColor(mTextColor);
    }

    private void initData() {
        mLabels = new ArrayList<String>();
        mSeries = new ArrayList<StatisticsItem>();
        mSelected = -1;
        mMaxValue = 100;
        mDownX = 0;
        mDownY = 0;
        mPhaseY = 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mLabels != null && mLabels.size() > 0) {
            // The width runs from the first slot's left edge to the last slot's right edge: (n -
            // 1) * mSpace + 2 * radius. Example: 7 labels, spacing 150 and radius 20 give 940.
            // Without labels the width is 0.
            int width = (mLabels.size() - 1) * mSpace + (int) (mRadius) * 2;
            setMeasuredDimension(width <= 0 ? 150 : width, heightMeasureSpec);
        } else {
            setMeasuredDimension(0, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // The saved state is restored at the end, so the reveal clip does not affect later drawing
        // on this canvas.
        int step = canvas.save();

        int speedHeight = height;
        // Example: height 400 at phase 0.25 gives clipTop 300, hiding the top 300 px. At phase 0,
        // clipTop 400 is past the label row at 350, so it moves to 350 plus the text height.
        float clipTop = (1 - mPhaseY) * speedHeight;
        // avoid speedHeight overlap label
        float labelHeight = speedHeight - INTER_BOTTOM;
        if (clipTop > labelHeight) {
            clipTop = labelHeight + mTextHeight;
        }

        canvas.clipRect(0, clipTop, width, speedHeight);
        // draw vertical lines
        drawVerticalLines(canvas);

        // draw_date
        drawLabels(canvas);

        // draw horizontal lines
        drawHorizontalLine(canvas);

        drawBar(canvas);

        canvas.restoreToCount(step);
    }

    private void drawVerticalLines(Canvas canvas) {
        int h = getHeight();
        // Short ticks LINE_HEIGHT tall at the bottom edge, one under each slot center.
        int bottom = h - LINE_HEIGHT;
        float pos = 0;
        int total = mLabels.size();
        for (int i = 0; i < total; i++) {
            pos = mRadius + mSpace * i;
            canvas.drawLine(pos, bottom, pos, h, mLinePaint);
        }
    }

    private void drawLabels(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();
        float y = h - INTER_BOTTOM;
        float x = 0;
        int total = mLabels.size();
        for (int i = 0; i < total; i++) {
            float baseX = mRadius + mSpace * i;
            float width = mTextPaint.measureText(mLabels.get(i));
            float halfWidth = width / 2;
            // Each label is centered on its slot but kept inside the view. A label that would
            // spill left starts at x = 0, and one that would spill right ends at the view width.
            if (baseX - halfWidth < 0) {
                x = 0;
            } else if (baseX + halfWidth > w) {
                x = w - width;
            } else {
                x = baseX - halfWidth;
            }

            // The color is set for every label because the shared paint keeps whatever color the
            // previous label used.
            if (mSelected == i) {
                mTextPaint.setColor(mSelectedColor);
            } else {
                mTextPaint.setColor(mTextColor);
            }
            canvas.drawText(mLabels.get(i), x, y, mTextPaint);
        }
    }

    private void drawHorizontalLine(Canvas canvas) {
        float h = getHeight();
        float width = getWidth();
        // The axis line sits one text height above the label baseline.
        float y = h - INTER_BOTTOM - mTextHeight;
        canvas.drawLine(0, y, width, y, mLinePaint);
    }

    private void drawBar(Canvas canvas) {
        float speedHeight = getHeight() - INTER_BOTTOM - mTextHeight;
        // base is the center of the bottom circle, one radius plus 10 px above the axis. radio
        // maps mMaxValue to base + radius pixels.
        float base = speedHeight - mRadius - 10;
        float radio = (base + mRadius) / mMaxValue;

        float x = 0;
        int total = mLabels.size();
        for (int i = 0; i < total; i++) {
            if (mSelected == i) {
                mBarPaint.setColor(mSelectedColor);
            } else {
                mBarPaint.setColor(mBarColor);
            }
            x = mRadius + mSpace * i;
            // Labels beyond the series still get a bottom circle, so empty slots stay visible.
            if (i >= mSeries.size()) {
                canvas.drawCircle(x, base, mRadius, mBarPaint);
            } else {
                float item = mSeries.get(i).getMileage();
                float height = radio * item;

                canvas.drawCircle(x, base, mRadius, mBarPaint);

                // Bars no taller than one diameter show only the bottom circle. Taller bars add a
                // rectangle and a top circle centered at base - height + 2r. Example: radius 20,
                // base 300, radio 2 and mileage 50 give height 100, a rectangle from 240 to 300,
                // and a top circle centered at 240.
                if (height > (mRadius * 2)) {
                    canvas.drawRect(
                        x - mRadius,
                        base - height + (mRadius * 2),
                        x + mRadius,
                        base,
                        mBarPaint
                    );
                    canvas.drawCircle(x, base - height + (mRadius * 2), mRadius, mBarPaint);
                }
            }
        }
    }

    private int getMaxSeriesValue() {
        int max = 0;
        for (StatisticsItem data : mSeries) {
            if (data.getMileage() > max) {
                max = data.getMileage();
            }
        }
        return max;
    }

    private void changeSelectedPoint(float downX, float downY) {
        // The tap target spans 2r to each side of the slot center. Vertically it runs from base -
        // height up to base, with height raised to at least one diameter so zero-mileage bars can
        // still be tapped.
        float speedHeight = getMeasuredHeight() - mTextHeight - INTER_BOTTOM;
        float halfCircle = mRadius;
        float base = speedHeight - 10;
        float radio = base / mMaxValue;

        for (int i = 0; i < mSeries.size(); i++) {
            StatisticsItem item = mSeries.get(i);
            float height = radio * item.getMileage();
            float sx = mSpace * i + mRadius;
            // even it's zero, must add halfCircle
            if (height < halfCircle * 2) {
                height = halfCircle * 2;
            }
            if (downX > sx - mRadius * 2 && downX < sx + mRadius * 2) {

                if (downY > base - height && downY < base) {
                    // Tapping the bar that is already selected does nothing, and the loop stops at
                    // the first bar that matches.
                    if (mSelected != i) {
                        mSelected = i;
                        invalidate();
                        if (mChangeCb != null) {
                            mChangeCb.onSelectedChange(mSeries.get(mSelected));
                        }
                    }
                    break;
                }
            }
        }
    }

    public void startAnimator(int duration) {
        // ObjectAnimator finds setPhaseY and getPhaseY through the "phaseY" property name by
        // reflection, so renaming them breaks the animation. setPhaseY does not redraw, so each
        // update posts an invalidate.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "phaseY", 0, 1);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
        anim.start();
    }

    public void setPhaseY(float phase) {
        mPhaseY = phase;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
