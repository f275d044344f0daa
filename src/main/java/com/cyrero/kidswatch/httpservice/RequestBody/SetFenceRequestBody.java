/*
 * Groups a kid ID, an access token and a list of FenceItem entries; the list is kept by reference
 * as passed, so later changes to it show here.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

import com.cyrero.kidswatch.type.FenceItem;

import java.util.List;

public class SetFenceRequestBody {
    private String kid_id;
    private String access_token;
    private List<FenceItem> fences;
    public SetFenceRequestBody(String kid_id, String access_token, List<FenceItem> fences){
        this.kid_id = kid_id;
        this.access_token = access_token;
        this.fences = fences;
    }
};
