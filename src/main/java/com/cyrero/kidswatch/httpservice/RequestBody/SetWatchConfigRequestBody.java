/*
 * Wraps a WatchConfig together with a kid ID and an access token; the config is stored by
 * reference, so edits made to it after construction show here.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

import com.cyrero.kidswatch.type.WatchConfig;

public class SetWatchConfigRequestBody {
    String kid_id;
    WatchConfig config;
    String access_token;

    public SetWatchConfigRequestBody(String kid_id, WatchConfig config, String access_token){
        this.kid_id = kid_id;
        this.config = config;
        this.access_token = access_token;
    }
}
