/*
 * Draws a line chart of StatisticsItem mileage values with one column per label, highlights one
 * selected point and lets the user pick a point by tapping it. setLabels fixes the measured width
 * at INTER_SPACE pixels per gap between labels. setSeriesList supplies the points, resets the
 * selection and computes the vertical scale, and onDraw paints the labels and then the polyline
 * with its point markers. A touch listener records where a press started, and the click listener
 * hit-tests that spot against the same point layout onDraw uses, reporting any change of selection
 * through the registered OnSelectedChangeCallback.
 */
package com.cyrero.kidswatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;

import java.util.ArrayList;

public class LineChartView extends View {
    /**
     * Radius of each point marker in pixels; it is also the inset that keeps the first and last
     * points and the top and bottom clamps inside the view.
     */
    private static final float POINT_RADIUS = 20;
    /**
     * Horizontal pixel distance between neighbouring label columns.
     */
    private static final int INTER_SPACE = 150;
    /**
     * Pixels kept free above the label row so points don't overlap the labels.
     */
    private static final int INTER_BOTTOM = 50;

    private ArrayList<String> mLabels;
    private ArrayList<StatisticsItem> mSeries;
    /**
     * Largest mileage in the series, or 100 when all are zero; it is the value that maps to the
     * top of the plot area.
     */
    private int mMaxValue = 0;
    private int mSelected = 0;
    /**
     * Coordinates of the last ACTION_DOWN, read by the click listener to decide which point was
     * tapped.
     */
    private float downX = 0;
    private float downY = 0;
    private Paint mPointPaint;
    private Paint mTextPaint;
    private Paint mLinePaint;
    private Paint mSelectedLinePaint;
    private OnSelectedChangeCallback mChangeCb;
    private int mTextHeight;

    public LineChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * There is no range check; when a callback is registered, an index outside the series makes
     * mSeries.get throw IndexOutOfBoundsException.
     */
    public void setSelected(int index) {
        mSelected = index;
        if (mChangeCb != null) {
            mChangeCb.onSelectedChange(mSeries.get(mSelected));
        }
    }

    /**
     * Clamps index into the series range and returns index times 150 minus 40 as a pixel offset,
     * so index 3 gives 410 and index 0 gives -40.
     */
    public int getPosition(int index) {
        if (index < 0) {
            index = 0;
        } else if (index >= mSeries.size()) {
            index = mSeries.size() - 1;
        }
        return index * INTER_SPACE - (int) (POINT_RADIUS * 2);
    }

    /**
     * Same formula as getPosition, applied to the current selection without clamping.
     */
    public int getSelectedPosition() {
        return mSelected * INTER_SPACE - (int) (POINT_RADIUS * 2);
    }

    public void setChangeCallback(OnSelectedChangeCallback callback) {
        mChangeCb = callback;
    }

    private void init(AttributeSet attrs, int defStyle) {
        mLabels = new ArrayList<>();
        mSeries = new ArrayList<>();
        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setColor(ContextCompat.getColor(getContext(), R.color.btn_background_blue));
        mPointPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.grey));
        mTextPaint.setTextSize(KidsWatchApp.getInstance().getResources().getDimension(R.dimen.text_size_small));
        // The advance width of "yY" serves as the allowance for the label row's height in both
        // drawing and hit-testing.
        mTextHeight = (int) mTextPaint.measureText("yY");

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStrokeWidth(5);
        mLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_two));

        mSelectedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedLinePaint.setStrokeWidth(2);
        mSelectedLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.red));

        // Returning false leaves the event unconsumed, so normal click handling still runs and
        // fires the click listener below with these stored coordinates.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }
                return false;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelectedPoint(downX, downY);
            }
        });
    }

    public void setSeriesList(ArrayList<StatisticsItem> series) {
        // The view keeps its own list, so later additions or removals in the caller's list do not
        // change the chart; the items themselves are shared.
        mSeries.clear();
        mSeries.addAll(series);
        mMaxValue = getMaxSeriesValue();
        // A zero maximum would make the height ratio in drawing and hit-testing a division by
        // zero, so 100 is used instead.
        if (mMaxValue == 0) {
            mMaxValue = 100;
        }
        // A new series always starts with the first item selected, and the callback receives that
        // item, or null when the series is empty.
        mSelected = 0;
        if(mChangeCb != null) {
            if(mSeries.size() > 0) {
                mChangeCb.onSelectedChange(mSeries.get(mSelected));
            } else {
                mChangeCb.onSelectedChange(null);
            }
        }
        invalidate();
    }

    /**
     * Labels decide the measured width in onMeasure and are drawn by index, so label i sits under
     * series point i.
     */
    public void setLabels(ArrayList<String> labels) {
        mLabels.clear();
        mLabels.addAll(labels);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With two or more labels the width becomes 150 pixels per gap; for example, 5 labels give
        // 600.
        if(mLabels.size() > 1) {
            setMeasuredDimension(INTER_SPACE * (mLabels.size() - 1), heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Labels are drawn first so the series line and markers paint over them.
        DrawLabels(canvas);
        DrawSeries(canvas);
    }

    private void DrawLabels(Canvas canvas) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // Despite its name this is the text baseline y: the measured height minus the text
        // allowance.
        float rightX = (float) height - mTextHeight;

        for (int i = 0; i < mLabels.size(); i ++) {
            float leftX;
            // The first label is left-aligned at 0 and the last is right-aligned to the view's
            // edge. Middle labels are centred under their point column at i*150-20.
            if(i == 0) {
                leftX = 0;
            } else if(i == mLabels.size() - 1) {
                leftX = width - mTextPaint.measureText(mLabels.get(i));
            } else {
                leftX = i * INTER_SPACE - POINT_RADIUS - mTextPaint.measureText(mLabels.get(i)) / 2;
            }
            // Only the label at the selected index is coloured blue_two; the colour is set for
            // every label because one paint is shared.
            if(i == mSelected) {
                mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_two));
            } else {
                mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.grey));
            }
            canvas.drawText(mLabels.get(i), leftX, rightX, mTextPaint);
        }
    }

    private void DrawSeries(Canvas canvas) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        float startY = 0, rightY = 0;

        // Plot area height above the label row and the 50-pixel gap; heightRatio maps mileage to
        // pixels.
        float validHeight = height - mTextHeight - INTER_BOTTOM;
        float heightRatio = validHeight / mMaxValue;
        for (int i = 0; i < mSeries.size(); i++) {
            float leftX = 0, leftY = 0;
            int value = mSeries.get(i).getMileage();

            // Y is clamped so the marker stays inside the plot. With validHeight 320 and max 1000
            // the ratio is 0.32, so mileage 500 scales to 160 and lands at y 160. Mileage 1000
            // scales to 320, which is above 300, so it is pinned at y 20, and mileage 0 sits at y
            // 300.
            if(value * heightRatio > (validHeight - POINT_RADIUS)) {
                leftY = POINT_RADIUS;
            } else if(value * heightRatio > POINT_RADIUS){
                leftY = (validHeight  - value * heightRatio);
            } else {
                leftY = validHeight - POINT_RADIUS;
            }

            // The first and last points are inset from the edges by the marker radius; the others
            // sit at i*150-20, matching the label columns.
            if(i == 0) {
                leftX = POINT_RADIUS;
            } else if(i == mSeries.size() - 1) {
                leftX = width - POINT_RADIUS;
            } else {
                leftX = i * INTER_SPACE - POINT_RADIUS;
            }

            // startY and rightY hold the previous point's x and y. Each step draws the segment
            // from the previous point and then that point's marker on top of it, and the final
            // step also draws the last point's marker. A series with one item therefore draws
            // nothing.
            if(i > 0) {
                canvas.drawLine(startY, rightY, leftX, leftY, mLinePaint);
                // When the previous point is the selected one, a red disc of full radius sits
                // under a blue disc 5 pixels smaller, which shows as a red ring.
                if(i == mSelected + 1) {
                    canvas.drawCircle(startY, rightY, POINT_RADIUS, mSelectedLinePaint);
                    canvas.drawCircle(startY, rightY, POINT_RADIUS - 5, mPointPaint);

                } else {
                    canvas.drawCircle(startY, rightY, POINT_RADIUS, mPointPaint);
                }
                if(i == mSeries.size() - 1) {
                    if(i == mSelected) {
                        canvas.drawCircle(leftX, leftY, POINT_RADIUS, mSelectedLinePaint);
                        canvas.drawCircle(leftX, leftY, POINT_RADIUS - 5, mPointPaint);
                    } else {
                        canvas.drawCircle(leftX, leftY, POINT_RADIUS, mPointPaint);
                    }
                }
            }
            startY = leftX;
            rightY = leftY;
        }
    }

    /**
     * Returns 0 for an empty series or when no mileage is positive.
     */
    private int getMaxSeriesValue() {
        int max = 0;
        for(StatisticsItem i : mSeries) {
            if((i).getMileage() > max) {
                max = (i).getMileage();
            }
        }
        return max;
    }

    /**
     * Recomputes every point's position with the same formulas as DrawSeries and selects the first
     * point whose 80-by-80 pixel square, reaching 40 pixels each way from its centre, contains the
     * tap.
     */
    private void changeSelectedPoint(float x, float y) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        float startY = 0, rightY = 0;

        float validHeight = height - mTextHeight - INTER_BOTTOM;
        float heightRatio = validHeight / mMaxValue;
        for (int i = 0; i < mSeries.size(); i++) {
            float leftX = 0, leftY = 0;
            int value = mSeries.get(i).getMileage();

            if(value * heightRatio > (validHeight - POINT_RADIUS)) {
                leftY = POINT_RADIUS;
            } else if(value * heightRatio > POINT_RADIUS){
                leftY = (validHeight  - value * heightRatio);
            } else {
                leftY = validHeight - POINT_RADIUS;
            }

            if(i == 0) {
                leftX = POINT_RADIUS;
            } else if(i == mSeries.size() - 1) {
                leftX = width - POINT_RADIUS;
            } else {
                leftX = i * INTER_SPACE - POINT_RADIUS;
            }

            if(x > leftX - POINT_RADIUS * 2 && x < leftX + POINT_RADIUS * 2
                    && y > leftY - POINT_RADIUS * 2 && y < leftY + POINT_RADIUS * 2) {
                // Tapping the point that is already selected does nothing; a new selection redraws
                // and notifies the callback.
                if(mSelected != i) {
                    mSelected = i;
                    invalidate();
                    if(mChangeCb != null) {
                        mChangeCb.onSelectedChange(mSeries.get(mSelected));
                    }
                }
                // Stopping at the first hit means the lower index wins where the squares of
                // neighbouring points overlap.
                break;
            }
        }
    }
}
