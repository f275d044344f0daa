/*
 * Carries inform_id, a read flag and an access token in public final fields; the constructor's id
 * and token parameters fill inform_id and access_token.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class SetInformationReadRequestBody {
    public final String inform_id;
    public final boolean read;
    public final String access_token;
    public SetInformationReadRequestBody(String id, boolean read, String token){
        this.inform_id = id;
        this.read = read;
        this.access_token = token;
    }
}
