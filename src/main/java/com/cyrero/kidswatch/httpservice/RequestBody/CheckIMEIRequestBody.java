/*
 * Wraps one IMEI string, set once by the constructor, as the whole request body.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * 首次添加手表校验body
 *
 */
public class CheckIMEIRequestBody {
    String imei;

    public CheckIMEIRequestBody(String imei) {
        this.imei = imei;
    }
}
