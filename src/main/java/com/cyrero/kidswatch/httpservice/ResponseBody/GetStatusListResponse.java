/*
 * Holds a kid ID and an ArrayList of StatusItem entries, each giving time, step, calorie and
 * mileage.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.ArrayList;

public class GetStatusListResponse extends BaseResponse{
    public ArrayList<StatusItem> status;
    public String kid_id;
    public static class StatusItem{
        public long time;
        public int step;
        public int calorie;
        public int mileage;
    }
}
