/*
 * Holds a list of KidStatusItem entries, each naming its own kid_id along with time, power, step,
 * calorie, mileage and location.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.List;

public class GetKidStatusResponse extends BaseResponse{
    public List<KidStatusItem> status;

    public static class KidStatusItem{
        public long time;
        public int power;
        public int step;
        public int calorie;
        public int mileage;
        public List<Double> location;
        public String location_desc;
        public String kid_id;
    }
}
