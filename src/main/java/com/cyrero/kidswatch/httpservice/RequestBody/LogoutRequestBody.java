/*
 * Pairs the user id with the access token for a logout request, both set by the constructor.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * log out, log out body
 */
public class LogoutRequestBody {
    String user_id;
    String access_token;

    public LogoutRequestBody(String user_id, String access_token) {
        this.user_id = user_id;
        this.access_token = access_token;
    }
}
