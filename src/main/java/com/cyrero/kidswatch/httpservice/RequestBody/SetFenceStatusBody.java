/*
 * Holds a kid ID, an access token and a disabled flag, all private, set once by the constructor
 * and with no getters.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class SetFenceStatusBody {
    private String kid_id;
    private String access_token;
    private boolean disabled;
    public SetFenceStatusBody(String kid_id, String access_token, boolean disabled){
        this.kid_id = kid_id;
        this.access_token = access_token;
        this.disabled = disabled;
    }
};
