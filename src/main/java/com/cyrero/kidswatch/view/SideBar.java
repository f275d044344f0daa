package com.cyrero.kidswatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Letter index drawn down the side of a list. Touching or dragging over a letter reports it to
 * the listener, which scrolls the list to the first row of that letter.
 */
public class SideBar extends View {

    /**
     * Called with the letter under the finger each time it changes while touching.
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private List<String> mLetters = new ArrayList<String>();
    private OnTouchingLetterChangedListener mListener;
    /** index of the letter under the finger, -1 when not touched */
    private int mChoose = -1;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * The letters may come in any order; they are shown in the list's order (PinyinComparator),
     * so that the index reads from top to bottom like the list.
     */
    public void setLetters(List<String> letters) {
        mLetters = new ArrayList<String>(letters);
        Collections.sort(mLetters, new Comparator<String>() {
            @Override
            public int compare(String l1, String l2) {
                return PinyinComparator.compareLetters(l1, l2);
            }
        });
        mChoose = -1;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetters.isEmpty()) {
            return;
        }
        float cellHeight = (float) getHeight() / mLetters.size();
        float x = getWidth() / 2f;
        for (int i = 0; i < mLetters.size(); i++) {
            mPaint.setColor(i == mChoose ? Color.rgb(0x1E, 0x88, 0xE5) : Color.rgb(0x61, 0x61, 0x61));
            mPaint.setFakeBoldText(i == mChoose);
            float y = cellHeight * i + (cellHeight - mPaint.ascent() - mPaint.descent()) / 2;
            canvas.drawText(mLetters.get(i), x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLetters.isEmpty()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            invalidate();
            return true;
        }
        int index = (int) (event.getY() / getHeight() * mLetters.size());
        if (index < 0) {
            index = 0;
        } else if (index >= mLetters.size()) {
            index = mLetters.size() - 1;
        }
        if (index != mChoose) {
            mChoose = index;
            invalidate();
            if (mListener != null) {
                mListener.onTouchingLetterChanged(mLetters.get(index));
            }
        }
        return true;
    }
}
