/*
 * Holds an access token and an expired value, which is 0 when unset.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class SendPasswordResponse extends BaseResponse{
    public String access_token;
    public long expired;
}
