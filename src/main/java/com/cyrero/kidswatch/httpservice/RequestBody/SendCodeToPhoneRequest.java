package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * SEND CODE TO PHONE
 * 发送短信验证码
 */
public class SendCodeToPhoneRequest {
    /**
     * Fields a constructor does not take stay null: username with the one-argument form, and
     * access_token with both shorter forms.
     */
    private String phone;
    private String username;
    private String access_token;
	/*
	 * get phone 
	 */
    public SendCodeToPhoneRequest(String phone) {
        this.phone = phone;
    }
	/*
	 * get phone and username
	 */
    public SendCodeToPhoneRequest(String phone,String username) {
        this.phone = phone;
        this.username = username;
    }
	/*
	 * get phone, username and access_token
	 */
    public SendCodeToPhoneRequest(String phone,String username, String access_token) {
        this.phone = phone;
        this.username = username;
        this.access_token = access_token;
    }
 }
