package com.cyrero.kidswatch.type;

import java.util.List;

/**
 * One kid of the signed-in user, as /kid/list sends it. location is [latitude, longitude];
 * birthday is in seconds; admin is the user id of the kid's admin. local_profile and
 * last_update_time are kept on the device only.
 */
public class kidItem {
    public String kid_id;
    public String nickname;
    public String profile;
    public String profile_url;
    public String gender;
    public String relationship;
    public String admin;
    public String watch_imei;
    public String watch_number;
    public String phone;
    public String location_desc;
    public String location_icon;
    public long birthday;
    public int height;
    public int weight;
    public int loc_type;
    public int radius;
    public List<Double> location;

    public transient String local_profile;
    public transient String last_update_time;

    @Override
    public String toString() {
        return "kidItem{kid_id=" + kid_id + ", nickname=" + nickname + ", admin=" + admin
                + ", watch_imei=" + watch_imei + ", location=" + location + "}";
    }
}
