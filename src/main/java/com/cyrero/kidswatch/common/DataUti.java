package com.cyrero.kidswatch.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for pictures kept on the device (portraits), dates shown to the user and phone
 * numbers typed by the user.
 */
public class DataUti {
    private static final String TAG = "DataUti";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The portrait folder of the app, made when missing.
     */
    private static File getPortraitDir() {
        Context context = KidsWatchApp.getInstance();
        File dir = context.getExternalFilesDir("portrait");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "portrait");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * The local file of a portrait, named by a plain name or by the last segment of its URL.
     */
    public static File getKidPortraitFile(String nameOrUrl) {
        if (nameOrUrl == null || nameOrUrl.isEmpty()) {
            return null;
        }
        String name = nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getPortraitDir(), name);
    }

    private static String writePng(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            return null;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "can't write " + file, e);
            return null;
        }
    }

    /**
     * Keeps a kid's downloaded portrait under the name of its URL; the path, or null on failure.
     */
    public static String StoreKidPortrait(Bitmap bitmap, Context context, String url) {
        return writePng(bitmap, getKidPortraitFile(url));
    }

    /**
     * Keeps a new picture under a fresh name; the path, or null on failure.
     */
    public static String storeImage(Bitmap bitmap, Context context) {
        return writePng(bitmap, new File(getPortraitDir(), "portrait_" + System.currentTimeMillis() + ".png"));
    }

    /**
     * The file path behind a file or media URI, or null.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "no path for " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * How far a photo is turned, from its EXIF data: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) {
        if (path == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The largest centred circle of a bitmap, transparent around it.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * A filled dot of the given colour, size pixels wide.
     */
    public static Bitmap getRoundedCornerBitmapDot(int color, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Drops the spaces and separators a user may type in a phone number.
     */
    public static String trimInputPhoneNumber(String number) {
        return number == null ? null : number.replaceAll("[\\s\\-()./]", "");
    }

    public static String convertUnitTimeToDate(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The start of a day given as convertUnitTimeToDate writes it, in milliseconds; 0 when the
     * text is no date.
     */
    public static long getTodayBeginTime(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String convertUnitTimeToDateWithTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    public static String convertUnitTimeToDateWithTimeToMin(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
