/*
 * Holds one page of information items bounded by page_first_id and page_last_id. informs starts
 * null and stays null if never filled, while both page IDs default to "". InformationResponseItem
 * is static, so it can be created on its own.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.ArrayList;

public class GetInformationListResponse extends BaseResponse{
    public ArrayList<InformationResponseItem> informs = null;
    public String page_first_id = "";
    public String page_last_id = "";

    public static class InformationResponseItem{
        public String inform_id;
        public String kid;
        public String type;
        public String title;
        public String text;
        public long time;
        public boolean unread;
    }
}
