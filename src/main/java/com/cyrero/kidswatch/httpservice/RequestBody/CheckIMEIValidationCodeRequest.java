package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * 通过网络验证手表是否可用的body
 *
 */
public class CheckIMEIValidationCodeRequest {
    private String imei;
    private String vcode;

    /*
     * 创建验证手表是否可用的请求参数
     * @param  imei     手表IMEI号
     * @param  vcode    手表绑定验证码
     */
    public CheckIMEIValidationCodeRequest(String imei, String vcode) {
        // Both values are stored without checks. The fields are private and have no getters.
        this.imei = imei;
        this.vcode = vcode;
    }
}
