/*
 * Holds a kid ID and a WatchConfig, the config readable only through getConfig(), plus languages
 * and features lists that start empty rather than null, so they can be iterated without a null
 * check unless replaced.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import com.cyrero.kidswatch.type.WatchConfig;

import java.util.ArrayList;

public class GetWatchConfigResponse extends BaseResponse{
    String kid_id;
    WatchConfig config;
    public ArrayList<String> languages = new ArrayList<String>();
    public ArrayList<String> features = new ArrayList<String>();

    public WatchConfig getConfig() {
        return config;
    }
}
