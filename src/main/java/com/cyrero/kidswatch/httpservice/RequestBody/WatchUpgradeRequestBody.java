/*
 * Holds a kid ID, an access token and a stop flag, set once through the constructor, with no
 * getters.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class WatchUpgradeRequestBody {
    String kid_id;
    boolean stop;
    String access_token;
    public WatchUpgradeRequestBody(String kid_id, boolean stop, String access_token){
        this.kid_id = kid_id;
        this.stop = stop;
        this.access_token = access_token;
    }
}
