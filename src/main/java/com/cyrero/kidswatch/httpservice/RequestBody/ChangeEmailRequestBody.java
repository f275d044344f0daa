/*
 * Carries the new email, its verification code, the access token and the account password for an
 * email change request.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class ChangeEmailRequestBody {
    String email;
    String vcode;
    String access_token;
    String password;

    public ChangeEmailRequestBody(String email, String vcode, String access_token, String password) {
        this.email = email;
        this.vcode = vcode;
        this.access_token = access_token;
        this.password = password;
    }
}
