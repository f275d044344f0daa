/*
 * Builds a password request either by email or by phone with a code, and the number of arguments
 * picks which form is used.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

public class SendPasswordRequestBody {
    /**
     * The fields a form does not use are set to empty strings rather than left null.
     */
    String username;
    String phone;
    String email;
    String vcode;
	/*
	 * get username and email
	 */
    public SendPasswordRequestBody(String username, String email) {
        this.username = username;
        this.phone="";
        this.vcode="";
        this.email=email;
    }
	/*
	 * get username, phone and vcode
	 */
    public SendPasswordRequestBody(String username, String phone,String vcode) {
        this.username = username;
        this.phone=phone;
        this.vcode=vcode;
        this.email = "";
    }
}
