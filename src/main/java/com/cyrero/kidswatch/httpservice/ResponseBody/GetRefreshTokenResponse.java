/*
 * Holds an access token and an expire value, exposed through plain getters; expire is 0 when
 * unset.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetRefreshTokenResponse extends BaseResponse{
    public long expire;
    public String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public long getExpire() {
        return expire;
    }
}
