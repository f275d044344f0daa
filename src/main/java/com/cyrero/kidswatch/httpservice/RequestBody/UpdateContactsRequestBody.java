/*
 * Groups a kid ID and an access token with an ArrayList of ContactListItem entries, the same item
 * type GetContactListResponse holds, so its items fit here without conversion. The constructor
 * takes kid_id, then contacts, then access_token.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

import com.cyrero.kidswatch.httpservice.ResponseBody.GetContactListResponse;

import java.util.ArrayList;

public class UpdateContactsRequestBody {
    private final String kid_id, access_token;
    private final ArrayList<GetContactListResponse.ContactListItem> contacts;
    public UpdateContactsRequestBody(String kid_id, ArrayList<GetContactListResponse.ContactListItem> contacts,
                                     String access_token){
        this.kid_id = kid_id;
        this.contacts = contacts;
        this.access_token = access_token;
    }
}
