package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * retrieve password, body
 * 找回密码body
 */
public class SendRetrievePasswordCodeRequestBody {
    String email;
    String username;
	/*
	 * get email and username
	 */
    public SendRetrievePasswordCodeRequestBody(String email, String username) {
        // The email and the username are stored as given, with no check.
        this.email = email;
        this.username = username;
    }
}
