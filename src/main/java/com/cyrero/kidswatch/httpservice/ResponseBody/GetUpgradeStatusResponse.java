/*
 * Two public fields: a status string and a kid ID.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetUpgradeStatusResponse extends BaseResponse{
    public String status;
    public String kid_id;
}
