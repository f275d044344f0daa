/*
 * Adds a kid_id, read through getKidId(), to BaseResponse; it is null when never set.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class AddKidResponse extends BaseResponse{
    String kid_id;

    public String getKidId(){
        return kid_id;
    }
}
