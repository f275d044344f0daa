/*
 * Public fields for a coordinate pair, a location type, address text and a radius.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class LBSResponse extends BaseResponse{
    public double lat, lng;
    public int loc_type;
    public String addr;
    public int radius;
}
