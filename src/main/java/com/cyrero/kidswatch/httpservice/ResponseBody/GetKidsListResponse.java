/*
 * Holds a list of kidItem entries; getList returns that same list, or null if it was never set.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import com.cyrero.kidswatch.type.kidItem;

import java.util.List;

public class GetKidsListResponse extends BaseResponse{
    public List<kidItem> kids;

    public List<kidItem> getList() {
        return kids;
    }
}
