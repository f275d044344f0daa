/*
 * Pairs a password with an access token as the body of a password check request.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class CheckPasswordRequestBody {
    String password;
    String access_token;

    public CheckPasswordRequestBody(String password, String access_token) {
        this.password = password;
        this.access_token = access_token;
    }
}
