package com.cyrero.kidswatch.ui.KidInfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.type.Constants;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;

/**
 * Scans an invite QR code (see QRCodeActivity) for the add flow: started for a result by
 * AddWatchFragment, it returns RESULT_OK with the raw text in the extra "QRCodeRaw"
 * (Constants.QRCODE_RAW); Back or Cancel return RESULT_CANCELED.
 *
 * Stand-in for the camera part: the camera is a device and is not driven here. Whatever produces
 * the preview frames (a camera preview callback on a phone, a test under Robolectric) hands each
 * frame in through onPreviewFrame(byte[], int, int), as NV21 or plain 8-bit luminance (the
 * luminance plane comes first in both). Decoding the frame is real (zxing core).
 */
public class PortraitCaptureActivity extends AppCompatActivity {

    private final QRCodeReader mReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> mHints = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portrait_capture);
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        findViewById(R.id.portrait_capture_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Decodes one camera frame. A frame with a QR code ends the scan with its text; any other
     * frame is dropped and false is returned, so the next one can be tried.
     */
    public boolean onPreviewFrame(byte[] data, int width, int height) {
        if (isFinishing()) {
            return false;
        }
        String raw = decode(data, width, height);
        if (raw == null) {
            return false;
        }
        Intent result = new Intent();
        result.putExtra(Constants.QRCODE_RAW, raw);
        setResult(RESULT_OK, result);
        finish();
        return true;
    }

    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
