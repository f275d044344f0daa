package com.cyrero.kidswatch.ui.KidInfo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a kid's invite code as a QR code, for the kid named by the extras "kidId" and "kidName".
 * Another family member scans it in the add flow (PortraitCaptureActivity), and
 * AddNewKidActivity.decodeQRCode reads it: Base64 of the UTF-8 JSON {"kid_id", "time"}, with time
 * in seconds since the epoch. A code is accepted for one hour, so a new one is made on every
 * resume. Without a kid id (a kid that is not saved yet) no code is shown.
 */
public class QRCodeActivity extends AppCompatActivity {
    private static final String TAG = "QRCodeActivity";

    private String kidId;
    private TextView mKidName;
    private ImageView mQRCodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.qr_code_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        findViewById(R.id.qr_code_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mKidName = (TextView) findViewById(R.id.qr_code_kid_name);
        mQRCodeImage = (ImageView) findViewById(R.id.qr_code_image);

        kidId = getIntent().getStringExtra("kidId");
        String kidName = getIntent().getStringExtra("kidName");
        mKidName.setText(kidName != null ? kidName : "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (kidId == null || kidId.isEmpty()) {
            mKidName.setText(R.string.kid_not_found);
            mQRCodeImage.setImageDrawable(null);
            return;
        }
        try {
            String code = makeInviteCode(kidId, System.currentTimeMillis() / 1000);
            int size = getResources().getDimensionPixelSize(R.dimen.kids_qr_code_size);
            mQRCodeImage.setImageBitmap(encodeQRCode(code, size));
        } catch (Exception e) {
            Log.e(TAG, "can not make the invite code", e);
            mQRCodeImage.setImageDrawable(null);
        }
    }

    /**
     * The text of the invite: Base64 of {"kid_id": kidId, "time": "<seconds>"}.
     */
    static String makeInviteCode(String kidId, long timeSeconds) throws Exception {
        JSONObject invite = new JSONObject();
        invite.put("kid_id", kidId);
        invite.put("time", Long.toString(timeSeconds));
        return Base64.encodeToString(invite.toString().getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /**
     * Draws the text as a black on white QR code of size x size pixels.
     */
    static Bitmap encodeQRCode(String text, int size) throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
