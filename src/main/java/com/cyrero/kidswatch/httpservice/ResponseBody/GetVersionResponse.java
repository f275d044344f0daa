/*
 * Holds current and new VersionInfo entries, an upgrade flag and a status; VersionInfo is a
 * non-static inner class, so it needs an enclosing response.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

public class GetVersionResponse extends BaseResponse{
    public class VersionInfo{
        public long hw, sw, time;
        public int size;
        public String desc;
    }
    public VersionInfo current_version, new_version;
    public boolean upgrade;
    public String status;
}
