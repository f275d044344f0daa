/*
 * Draws a circular progress indicator made of a background ring plus either a clockwise arc
 * starting at the top (STROKE style) or a filled pie wedge starting at three o'clock (FILL style),
 * with an optional centred percentage in STROKE style. Colours, ring width, text settings, maximum
 * and style come from XML attributes with defaults. setProgress clamps the value and requests a
 * redraw that may come from any thread.
 */
package com.cyrero.kidswatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cyrero.kidswatch.R;

public class RoundProgressBar extends View {

    private Paint mPaint;
    private int mColor;
    private int mProgressColor;
    private float mRoundWidth;
    private int mTextColor;
    private float mTextSize;
    /**
     * Value that corresponds to a full circle; 0 leaves only the background ring drawn.
     */
    private int mMax;
    private int mProgress;
    private boolean mIsDisplayText;
    /**
     * STROKE or FILL; any other value draws only the background ring.
     */
    private int mStyle;

    public static final int STROKE = 0;
    public static final int FILL = 1;

    public RoundProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The TypedArray is recycled once all attributes are read, at the end of this method.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, defStyle, 0);
        mPaint = new Paint();
        mColor = a.getColor(R.styleable.RoundProgressBar_roundColor, ContextCompat.getColor(getContext(), R.color.semi_white));
        mProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, ContextCompat.getColor(getContext(), R.color.semi_blue));
        mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, ContextCompat.getColor(getContext(), R.color.white));
        mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, getContext().getResources().getDimension(R.dimen.text_size_small));
        mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5f);
        mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
        mProgress = 0;
        mIsDisplayText = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, false);
        mStyle = a.getInt(R.styleable.RoundProgressBar_style, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        int paddingBottom = this.getPaddingBottom();
        int width = this.getWidth() - paddingLeft - paddingRight;
        // The width without horizontal padding is halved with integer division, and this one value
        // is used as both the x and y of the centre, measured from the view's top-left corner.
        float centre = width / 2;
        int progress = mProgress;
        // Subtracting half the stroke keeps the ring inside the width: a width of 200 with ring
        // width 5 gives centre 100 and radius 97.5.
        float radius = centre - mRoundWidth / 2;

        // The single paint is reconfigured before each part, so every section sets the style,
        // colour and stroke it needs.
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(centre, centre, radius, mPaint);
        // Returning here avoids dividing by zero in the sweep and percent below.
        if (mMax <= 0) {
            return;
        }

        mPaint.setColor(mProgressColor);
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        if (mStyle == STROKE) {
            mPaint.setStyle(Paint.Style.STROKE);
            // A start angle of -90 degrees puts the arc's start at twelve o'clock. The sweep uses
            // integer division, so progress 25 of 100 gives 90 degrees.
            canvas.drawArc(oval, -90, 360 * progress / mMax, false, mPaint);
        } else if (mStyle == FILL) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            if (progress > 0) {
                // The wedge closes through the centre and is skipped at zero progress.
                canvas.drawArc(oval, 0, 360 * progress / mMax, true, mPaint);
            }
        }

        if (mIsDisplayText && mStyle == STROKE) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            mPaint.setStrokeWidth(0);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // The percent is an integer, so 1 of 3 shows 33%, and nothing is drawn at 0%. A
            // baseline at the centre plus half the text size roughly centres the digits
            // vertically.
            int percent = progress * 100 / mMax;
            String text = percent + "%";
            float textWidth = mPaint.measureText(text);
            if (percent > 0) {
                canvas.drawText(text, centre - textWidth / 2, centre + mTextSize / 2, mPaint);
            }
        }
    }

    /**
     * Negative values throw, values above the maximum are clamped to it, and postInvalidate lets
     * callers off the UI thread trigger the redraw.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress value not less than 0");
        }
        if (progress > mMax) {
            mProgress = mMax;
        } else {
            mProgress = progress;
        }
        postInvalidate();
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    /**
     * Zero is accepted and makes onDraw stop after the background ring; the current progress is
     * left as it is.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max value not less than 0");
        }
        this.mMax = max;
    }

    public synchronized int getMax() {
        return mMax;
    }

    /**
     * The colour, width, text and style setters only store the value, and it shows on the next
     * draw.
     */
    public void setRoundColor(int roundColor) {
        this.mColor = roundColor;
    }

    public int getRoundColor() {
        return mColor;
    }

    public void setProgressColor(int progressColor) {
        this.mProgressColor = progressColor;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public void setRoundWidth(float roundWidth) {
        mRoundWidth = roundWidth;
    }

    public float getRoundWidth() {
        return mRoundWidth;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setIsDisplayText(boolean isDisplayText) {
        this.mIsDisplayText = isDisplayText;
    }

    public boolean getIsDisplayText() {
        return mIsDisplayText;
    }

    public void setStyle(int style) {
        this.mStyle = style;
    }

    public int getStyle() {
        return mStyle;
    }
}
