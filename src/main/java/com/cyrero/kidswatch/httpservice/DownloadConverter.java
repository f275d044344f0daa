/*
 * Turns a response body into a DownloadFileResponse that holds all of the body's bytes, so raw
 * file data can be read through Retrofit without a JSON converter. Outgoing bodies are not
 * serialized; they must already be TypedOutput.
 */
package com.cyrero.kidswatch.httpservice;

import com.cyrero.kidswatch.httpservice.ResponseBody.DownloadFileResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class DownloadConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        DownloadFileResponse downloadResponse = new DownloadFileResponse();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            InputStream fis = body.in();
            byte[] buf = new byte[1024];
            int len;
            // Reads up to 1024 bytes per pass until read returns -1, so a 2500-byte body takes
            // three reads of 1024, 1024 and 452 bytes.
            while ((len = fis.read(buf, 0, buf.length)) != -1) {
                os.write(buf, 0, len);
            }
            byte[] content = os.toByteArray();
            downloadResponse.setConent(content);
            return downloadResponse;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloadResponse;
    }

    @Override
    public TypedOutput toBody(Object object) {
        // No serialization happens here; any argument that is not a TypedOutput throws
        // ClassCastException.
        return (TypedOutput) object;
    }
}
