/*
 * Carries the new phone number, account password, verification code and access token for a phone
 * change; the constructor takes password before vcode.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class ChangePhoneRequestBody {
    String phone;
    String password;
    String vcode;
    String access_token;

    public ChangePhoneRequestBody(String phone, String password, String vcode, String access_token) {
        this.phone = phone;
        this.password = password;
        this.vcode = vcode;
        this.access_token = access_token;
    }
}
