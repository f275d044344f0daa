/*
 * Two public fields: a kid ID and an online flag, which is false by default.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetKidOnlineStatusResponse extends BaseResponse{
    public boolean online;
    public String kid_id;
}
