/*
 * Public fields for a coordinate pair, a location type, a radius and address text.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetAddressByLatLngResponse extends BaseResponse{
    public double lat, lng;
    public int loc_type;
    public int radius;
    public String addr;
}
