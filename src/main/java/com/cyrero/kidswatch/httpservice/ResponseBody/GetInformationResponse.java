/*
 * Holds a time value and one Information item whose data field is a Location carrying status,
 * coordinates and radius. Both nested classes are non-static inner classes, so creating either one
 * directly needs an enclosing GetInformationResponse instance.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.List;

public class GetInformationResponse extends BaseResponse{
    public long time;
    public class Location{
        public String status;
        public List<Double> location;
        public Double radius;
    }
    public class Information{
        public String inform_id;
        public String kid;
        public String title;
        public String text;
        public String type;
        public boolean unread;
        public String status;
        public Location data;
    }
    public Information inform;
}
