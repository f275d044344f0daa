/*
 * Describes one location report from a watch: its IMEI and time, the serving cell, nearby cells
 * and Wi-Fi, and a GPS fix, all held in public fields that callers set directly.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

import java.util.ArrayList;

/*
 * body for LBS, LBS application
 */
public class LBSRequestBody {
    public String imei;
    public long time;

    public static final class GPS {
        public double lat;
        public double lng;
        public int sat;

        /*
         * set lat, lng, sat
         */
        public GPS(double lat, double lng, int sat) {
            this.lat = lat;
            this.lng = lng;
            this.sat = sat;
        }
    }

    public static class BtsBean {
        public int lac;
        public int cellid;
        public int signal;
        public int mcc;
        public int mnc;
    }

    /**
     * Has the same fields as BtsBean but is a separate type, so the two are not interchangeable in
     * nearbts.
     */
    public static class NearBts {
        public int lac;
        public int cellid;
        public int signal;
        public int mcc;
        public int mnc;
    }

    public static class NearWifi {
        public String mac;
        public int signal;
        public String ssid;
    }

    public BtsBean bts;
    /**
     * Both lists start as null and stay null unless a caller assigns one.
     */
    public ArrayList<NearBts> nearbts=null;
    public ArrayList<NearWifi> nearwifi=null;
    public GPS gps;
}
