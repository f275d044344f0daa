/*
 * Holds a kid ID and a list of LocationListItem entries, each with type, coordinates, radius, time
 * and description; the item class is inner, not static, so it needs an enclosing response.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.List;

public class GetKidLocationsResponse extends BaseResponse{
    public String kid_id;
    public List<LocationListItem> locations;

    public class LocationListItem{
        public int loc_type;
        public List<Double> location;
        public int radius;
        public long time;
        public String location_desc;
    }
}
