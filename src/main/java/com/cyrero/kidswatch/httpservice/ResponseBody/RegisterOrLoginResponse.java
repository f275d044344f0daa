/*
 * Holds a user ID, an access token, an account expiry time and a reset_password flag, each read
 * through its own getter; when unset, the strings are null, the time is 0 and the flag is false.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class RegisterOrLoginResponse extends BaseResponse{
    String user_id;
    String access_token;
    long account_expired_time;
    boolean reset_password;

    public long getAccountExpiredTime(){
        return account_expired_time;
    }

    public String getUserId(){
        return user_id;
    }

    public String getAccess_token(){
        return access_token;
    }

    public boolean getResetPassword(){
        return reset_password;
    }

}
