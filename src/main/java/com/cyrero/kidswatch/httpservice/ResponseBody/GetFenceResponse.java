/*
 * Holds a kid ID and its list of FenceItem entries, which stays null until filled.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import com.cyrero.kidswatch.type.FenceItem;

import java.util.List;

public class GetFenceResponse extends BaseResponse{
    public String kid_id;
    public List<FenceItem> fences;
}
