/*
 * Holds a kid ID and a contact list; ContactListItem is a static nested class, so items can be
 * created alone, as UpdateContactsRequestBody's list needs.
 */
package com.cyrero.kidswatch.httpservice.ResponseBody;

import java.util.ArrayList;

public class GetContactListResponse extends BaseResponse{
    public String kid_id;
    public ArrayList<ContactListItem> contacts;
    public static class ContactListItem{
        public String username, phone, user_id, relationship, profile, profile_url;
    }
}
