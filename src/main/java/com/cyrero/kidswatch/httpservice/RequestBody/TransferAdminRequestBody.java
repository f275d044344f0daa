/*
 * Holds a kid ID, a user ID and an access token, all private and set only through the constructor.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class TransferAdminRequestBody {
    private String kid_id, user_id, access_token;
    public TransferAdminRequestBody(String kid_id, String user_id, String access_token){
        this.kid_id = kid_id;
        this.user_id = user_id;
        this.access_token = access_token;
    }
}
