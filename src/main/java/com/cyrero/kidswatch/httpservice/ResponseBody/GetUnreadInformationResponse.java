/*
 * Holds an unread count and a list of InformationItem entries; InformationItem is a non-static
 * inner class, so creating one directly needs an enclosing response.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.List;

public class GetUnreadInformationResponse extends BaseResponse{
    public int unread;

    public class InformationItem{
        public String inform_id;
        public String kid;
        public String type;
        public String title;
        public String text;
        public long time;
        public boolean unread;

        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder();
            if(inform_id != null)
                sb.append("id: ").append(inform_id);
            if(type != null)
                sb.append("type: ").append(type);
            if(title != null)
                sb.append("title: ").append(title);
            sb.append("time: ").append(time)
                    .append("unread: ").append(unread);
            return sb.toString();
        }
    }
    public List<InformationItem> informs;
}
