/*
 * Public fields for one location as a Double list, with its time and description text.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.List;

public class GetKidLocationResponse extends BaseResponse{
    public List<Double> location;
    public long time;
    public String location_desc;
}
