package com.cyrero.kidswatch.httpservice.RequestBody;

import com.cyrero.kidswatch.httpservice.MoveTimeHttpUtils;

/*
 * SEND EMAIL VALID CODE
 * 发送邮箱验证码
 */
public class SendEmailValidCodeRequestBody {
    /**
     * Both constructors set language from MoveTimeHttpUtils.getLanguage(). username stays null
     * with the one-argument form.
     */
    String email;
    String language;
    String username;
	/*
	 * get email and language
	 */
    public SendEmailValidCodeRequestBody(String email) {
        this.email = email;
        this.language = MoveTimeHttpUtils.getLanguage();
    }
	/*
	 * get email and username
	 */
    public SendEmailValidCodeRequestBody(String email,String username) {
        this.email = email;
        this.username = username;
        this.language = MoveTimeHttpUtils.getLanguage();
    }
}
