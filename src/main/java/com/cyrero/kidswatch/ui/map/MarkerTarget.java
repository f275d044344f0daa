/*
 * Turns a Glide bitmap load into the icon of a Google Maps marker. Glide may call onLoadStarted
 * with the placeholder and later onResourceReady or onLoadFailed on the same target, so the marker
 * can first show the placeholder and then be repainted. Each callback passes its image through
 * DataUti.getCircleBitmap. getMarkerBitmap then paints the result onto the marker background
 * resource, and the composite becomes the icon of the marker in weakReference.
 */
package com.cyrero.kidswatch.ui.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.DataUti;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;

public class MarkerTarget extends SimpleTarget<Bitmap> {
    private static final String TAG = "MarkerTarget";

    /**
     * Read when the icon is set; mMaker holds the same marker and is the one checked for null
     * before any work.
     */
    private WeakReference<Marker> weakReference;
    private Marker mMaker;

    /**
     * width and height are the size Glide is asked to deliver to onResourceReady; SmsMapActivity
     * passes 80 by 80, the same size the drawables are rendered at in the other two callbacks.
     */
    public MarkerTarget(int width, int height, Marker maker) {
        super(width, height);
        mMaker = maker;
        weakReference = new WeakReference<>(maker);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        if (mMaker == null) {
            return;
        }

        if (placeholder == null) {
            Log.e(TAG, "there are no placeholder drawable");
            return;
        }
        try {
            // The placeholder is rendered at 80x80 so it fills the same slot in getMarkerBitmap as
            // a loaded image of the requested size.
            Bitmap bitmap = DataUti.getCircleBitmap(CommonUtil.drawableToBitmap(placeholder, 80, 80));
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromBitmap(getMarkerBitmap(bitmap));
            if (descriptor != null)
                weakReference.get().setIcon(descriptor);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        if (mMaker == null) {
            return;
        }

        try {
            Bitmap bitmap = DataUti.getCircleBitmap(resource);
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromBitmap(getMarkerBitmap(bitmap));
            if (descriptor != null)
                weakReference.get().setIcon(descriptor);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        if (mMaker == null) {
            return;
        }

        // Without an error drawable the marker keeps its last icon, which is the placeholder if
        // onLoadStarted got that far.
        if (errorDrawable == null) {
            Log.e(TAG, "there are no error drawable");
            return;
        }
        try {
            Bitmap bitmap = DataUti.getCircleBitmap(CommonUtil.drawableToBitmap(errorDrawable, 80, 80));
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromBitmap(getMarkerBitmap(bitmap));
            if (descriptor != null)
                weakReference.get().setIcon(descriptor);

        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The background resource is forced to 116x116 and the kid icon is drawn at (18, 9). An 80x80
     * icon therefore covers x 18 to 98, centred since (116 - 80) / 2 = 18, and y 9 to 89. The
     * composite is then scaled to the pixel size CommonUtil.dipToPixels gives for 32.
     */
    private Bitmap getMarkerBitmap(Bitmap kidsIcon) {
        Bitmap originBitmap = BitmapFactory.decodeResource(KidsWatchApp.getInstance().getResources(), R.drawable.markericon);
        Bitmap bitmap = Bitmap.createScaledBitmap(originBitmap, 116, 116, false);

        //create a new image
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), originBitmap.getConfig());
        //create a new canvas
        Canvas canvas = new Canvas(finalBitmap);
        //draw the marker background, then the kid icon on top
        canvas.drawBitmap(bitmap, new Matrix(), null);
        canvas.drawBitmap(kidsIcon, 18, 9, null);
        //scale bitmap to 32dp
        int bitmapSize = CommonUtil.dipToPixels(KidsWatchApp.getInstance().getApplicationContext(),32);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, bitmapSize, bitmapSize, false);
        //recycle the raw bitmap
        originBitmap.recycle();
        // createScaledBitmap can return its source unchanged when the size already matches, so
        // bitmap is recycled only when it is a separate object.
        if(bitmap != originBitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }
}
