/*
 * Pairs a kid id with an access token for a monitor-kid request.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * monitor kids, body
 */
public class MonitorKidRequestBody {
    String kid_id;
    String access_token;

    public MonitorKidRequestBody(String kid_id, String access_token) {
        this.kid_id = kid_id;
        this.access_token = access_token;
    }
}
