/*
 * Holds the kid id, phone, relationship, access token and profile for updating a contact, taking
 * the same five values in the same order as AddContactRequestBody.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * 设置联系人信息
 * set contact information, body
 */
public class SetContactRequestBody {
    String kid_id;
    String phone;
    String relationship;
    String access_token;
    String profile;

    public SetContactRequestBody(String kid_id, String phone, String relationship, String access_token, String profile) {
        this.kid_id = kid_id;
        this.phone = phone;
        this.relationship = relationship;
        this.access_token = access_token;
        this.profile=profile;
    }
}
