/*
 * Stand-in for the native AMR re-encoder the app was built with. No served package re-encodes
 * AMR, and its only caller (AudioRecorderManager.compressAmrFile) is never called: this copies the
 * recording unchanged and reports 0, or -1 when the copy fails.
 */
package com.cyrero.kidswatch.codecs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AmrCodecs {

    public static int compressAmrFile(String rawPath, String outPath) {
        try (InputStream in = new FileInputStream(rawPath); OutputStream out = new FileOutputStream(outPath)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
