/*
 * Holds one package-private expire value with no getter, so only code in the same package can read
 * it.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class SendValidCodeResponse extends BaseResponse{
    long expire;

}
