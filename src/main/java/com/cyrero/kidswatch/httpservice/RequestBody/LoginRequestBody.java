/*
 * Carries login credentials, with up to two extra values depending on which constructor is used.
 */
package com.cyrero.kidswatch.httpservice.RequestBody;

/*
 * LOGIN
 * login body
 */
public class LoginRequestBody {
    final String username;
    final String password;
    /**
     * These two fields are not final, so the shorter constructors leave them null: the
     * two-argument form sets neither, and the three-argument form leaves source null.
     */
    String account_type;
    String source;
    /*
     *get username and password
     */
    public LoginRequestBody(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public LoginRequestBody(String username, String password, String account_type) {
        this.username = username;
        this.password = password;
        this.account_type = account_type;
    }

    public LoginRequestBody(String username, String password, String account_type, String source) {
        this.username = username;
        this.password = password;
        this.account_type = account_type;
        this.source = source;
    }
}
