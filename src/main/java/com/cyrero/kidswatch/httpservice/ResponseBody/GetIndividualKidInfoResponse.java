/*
 * Public fields for one kid's profile, watch, measurements, birthday and location, the location
 * given as a Double list with location_desc text; admin is a plain string.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.List;

public class GetIndividualKidInfoResponse extends BaseResponse{
    public String kid_id, nickname, gender, relationship;
    public long birthday;
    public int height, weight;
    public String watch_imei, watch_number, profile_url, location_icon, profile, phone;
    public List<Double> location;
    public String location_desc;
    public String admin;
}
