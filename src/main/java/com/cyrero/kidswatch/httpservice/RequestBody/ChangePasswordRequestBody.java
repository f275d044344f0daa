/*
 * Carries the old and new passwords together with the access token for a password change request,
 * each set by the constructor.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class ChangePasswordRequestBody {
    String old_password;
    String new_password;
    String access_token;

    public ChangePasswordRequestBody(String old_password, String new_password, String access_token) {
        this.old_password = old_password;
        this.new_password = new_password;
        this.access_token = access_token;
    }
}
