/*
 * User ID, name, email and phone, each defaulting to "" instead of null.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetUserInfoResponse extends BaseResponse{
    public String user_id = "";
    public String username = "";
    public String email = "";
    public String phone = "";
}
