/*
 * Bundles a device ID, access token and remove flag into one object, with type fixed at "android"
 * because no constructor parameter or setter changes it.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class SetDeviceIDRequestBody {
    String device_id;
    String type = "android";
    String access_token;
    boolean remove = false;
    public SetDeviceIDRequestBody(String device_id, String access_token, boolean remove){
        this.device_id = device_id;
        this.access_token = access_token;
        this.remove = remove;
    }
}
