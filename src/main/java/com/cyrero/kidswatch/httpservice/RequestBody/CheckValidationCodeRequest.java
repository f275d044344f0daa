package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * 验证邮箱/电话是否合法的body
 *
 */
public class CheckValidationCodeRequest {
    private String phone;
    private String email;
    private String vcode;

    /*
     * 创建验证邮箱是否合法的请求参数
     * @param  phone     用户电话
     * @param  email    用户邮箱
     * @param  vcode    验证码
     *
     *  phone+code或者email
     */
    public CheckValidationCodeRequest(String phone, String email, String vcode) {
        // Nothing here enforces the phone-or-email rule above. All three values are stored as
        // given, including nulls.
        this.phone = phone;
        this.email = email;
        this.vcode = vcode;
    }
}
