/*
 * Extends the platform ProgressBar so that, after the bar itself is drawn, a caller-supplied
 * string is painted centred on top of it in a configurable colour and size. The defaults are an
 * empty string, white and the small text size, and an empty or null string draws no text.
 */
package com.cyrero.kidswatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cyrero.kidswatch.R;

public class TextProgressbar extends ProgressBar{

    private String mText;
    private int mTextColor;
    private float mTextSize;

    public TextProgressbar(Context context) {
        super(context);
        init();
    }

    public TextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Text changes redraw immediately, while size and colour changes show on the next draw.
     */
    public synchronized void setText(String text) {
        mText = text;
        invalidate();
    }

    public synchronized void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public synchronized void setTextColor(int color) {
        mTextColor = color;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mText != null && !mText.isEmpty()) {
            // A new paint is built on each draw from the current colour and size.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mTextColor);
            paint.setTextSize(mTextSize);
            Rect textBounds = new Rect();
            paint.getTextBounds(mText, 0, mText.length(), textBounds);
            float x = getWidth();
            float y = getHeight();
            // The bounds of the actual glyphs centre the text: a 40-pixel-high bar with
            // 14-pixel-high text gets its baseline at 27.
            int curX = (int) ((getWidth() - textBounds.width()) / 2);
            int curY = (int) ((getHeight() + textBounds.height()) / 2);
            canvas.drawText(mText, curX, curY, paint);
        }
    }

    private void init() {
        mText = "";
        mTextColor = ContextCompat.getColor(getContext(), R.color.white);
        mTextSize = getContext().getResources().getDimension(R.dimen.text_size_small);
    }
}
