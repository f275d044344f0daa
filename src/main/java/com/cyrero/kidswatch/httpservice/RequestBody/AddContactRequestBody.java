/*
 * Holds the kid id, phone, relationship, access token and profile for adding a contact, and every
 * field is set once through the single constructor.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * add contact, body
 */
public class AddContactRequestBody {
    String kid_id;
    String phone;
    String relationship;
    String access_token;
    String profile;

    public AddContactRequestBody(String kid_id, String phone, String relationship, String access_token, String profile) {
        this.kid_id = kid_id;
        this.phone = phone;
        this.relationship = relationship;
        this.access_token = access_token;
        this.profile = profile;
    }
}
