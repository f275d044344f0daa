/*
 * Carries the registration fields passed in, plus a language value that the constructor fetches
 * itself.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;

/*
 * REGISTER
 * register body
 */
public class RegisterRequestBody {
    final String username;
    final String password;
    final String email;
    final String phone;
    final String vcode;
    final String language;

    public RegisterRequestBody(String username, String password, String email, String phone, String vcode) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.phone = phone;
        this.vcode = vcode;
		/*
		 * get language
		 */
        this.language = MoveTimeHttpUtils.getLanguage();
    }
}
