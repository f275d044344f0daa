package com.cyrero.kidswatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Button with an icon followed by a text label, both centred. The icon and the label are plain
 * children that take no touches, so the button itself receives every event: a touch listener
 * that returns false still leaves click and long-press detection to the button.
 */
public class ImageTextButton extends LinearLayout {

    private ImageView mImage;
    private TextView mText;

    public ImageTextButton(Context context) {
        super(context);
        init(context);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mImage = new ImageView(context);
        addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A small gap between the icon and the label: 8dp in pixels.
        textParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        addView(mText, textParams);
    }

    public void setImageResource(int resId) {
        mImage.setImageResource(resId);
    }

    public void setText(int resId) {
        mText.setText(resId);
    }

    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    /**
     * The size is in pixels, as given by getDimensionPixelSize.
     */
    public void setTextSize(int px) {
        mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
}
