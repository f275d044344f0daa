/*
 * Holds one page of voice-mail records with a kid ID and page_first_id and page_last_id bounds,
 * all three defaulting to "", while voices stays null if never filled. Each VoiceMailRecord
 * carries its unread state and a from_kid flag.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.ArrayList;

public class GetVoiceMailsResponse extends BaseResponse{
    public String kid_id = "";
    public String page_first_id = "";
    public String page_last_id = "";
    public ArrayList<VoiceMailRecord> voices;

    public static class VoiceMailRecord{
        public String voice_id, user_id;
        public long time;
        public int duration;
        public String voice;
        public boolean unread, from_kid;
    }
}
