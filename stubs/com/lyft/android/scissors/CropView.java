package com.lyft.android.scissors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for com.lyft.android.scissors.CropView (the scissors cropping library is not served
 * here), written from this app's callers. It shows a bitmap under a centred square viewport with
 * the outside dimmed; the picture starts filling the viewport and can be panned and pinched.
 * crop() returns a new bitmap of what the viewport shows (null with no picture), and
 * extensions().pickUsing(Activity, int) asks the system for a picture from the gallery.
 */
public class CropView extends ImageView {
    private static final float MAX_ZOOM = 8f;

    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;
    private float mMinScale = 1f;
    private float mTransX;
    private float mTransY;
    private float mLastX = Float.NaN;
    private float mLastY = Float.NaN;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDimPaint.setColor(0x99000000);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        fit();
        invalidate();
    }

    public Extensions extensions() {
        return new Extensions();
    }

    /**
     * A new bitmap of the part of the picture inside the viewport, at the picture's own
     * resolution. Before the view is laid out, that is the picture's centred square.
     */
    public Bitmap crop() {
        if (mBitmap == null) {
            return null;
        }
        float left, top, size;
        int side = viewportSide();
        if (side == 0) {
            size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            left = (mBitmap.getWidth() - size) / 2f;
            top = (mBitmap.getHeight() - size) / 2f;
        } else {
            size = side / mScale;
            left = (viewportLeft() - mTransX) / mScale;
            top = (viewportTop() - mTransY) / mScale;
        }
        int out = Math.max(1, Math.round(size));
        Bitmap cropped = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        m.setTranslate(-left, -top);
        m.postScale(out / size, out / size);
        new Canvas(cropped).drawBitmap(mBitmap, m, mBitmapPaint);
        return cropped;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTransX, mTransY);
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        int w = getWidth(), h = getHeight(), side = viewportSide();
        int l = viewportLeft(), t = viewportTop();
        canvas.drawRect(0, 0, w, t, mDimPaint);
        canvas.drawRect(0, t + side, w, h, mDimPaint);
        canvas.drawRect(0, t, l, t + side, mDimPaint);
        canvas.drawRect(l + side, t, w, t + side, mDimPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return true;
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    if (!Float.isNaN(mLastX)) {
                        mTransX += event.getX() - mLastX;
                        mTransY += event.getY() - mLastY;
                        clamp();
                        invalidate();
                    }
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left after a pinch starts a new pan
                mLastX = Float.NaN;
                mLastY = Float.NaN;
                break;
        }
        return true;
    }

    private int viewportSide() {
        return Math.min(getWidth(), getHeight());
    }

    private int viewportLeft() {
        return (getWidth() - viewportSide()) / 2;
    }

    private int viewportTop() {
        return (getHeight() - viewportSide()) / 2;
    }

    /** The picture fills the viewport, centred. */
    private void fit() {
        int side = viewportSide();
        if (mBitmap == null || side == 0) {
            return;
        }
        mMinScale = Math.max((float) side / mBitmap.getWidth(), (float) side / mBitmap.getHeight());
        mScale = mMinScale;
        mTransX = (getWidth() - mBitmap.getWidth() * mScale) / 2f;
        mTransY = (getHeight() - mBitmap.getHeight() * mScale) / 2f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = Math.max(mMinScale, Math.min(mScale * factor, mMinScale * MAX_ZOOM));
        float applied = scale / mScale;
        mTransX = focusX - (focusX - mTransX) * applied;
        mTransY = focusY - (focusY - mTransY) * applied;
        mScale = scale;
        clamp();
        invalidate();
    }

    /** Keeps the viewport covered by the picture. */
    private void clamp() {
        int side = viewportSide();
        float l = viewportLeft(), t = viewportTop();
        float w = mBitmap.getWidth() * mScale, h = mBitmap.getHeight() * mScale;
        mTransX = Math.min(l, Math.max(mTransX, l + side - w));
        mTransY = Math.min(t, Math.max(mTransY, t + side - h));
    }

    /** Helpers that go with the view. */
    public static class Extensions {
        /** Asks for a picture from the gallery; the result comes back with requestCode. */
        public void pickUsing(Activity activity, int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
