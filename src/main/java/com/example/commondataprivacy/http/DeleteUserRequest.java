package com.example.commondataprivacy.http;

/**
 * Body of the delete call (access token, the mailed code, "confirm", e-mail and the sid of the
 * verify call), and of the reactivate call (access token only).
 */
public class DeleteUserRequest
{
    private String access_token;
    private String code;
    private String confirm;
    private String email;
    private String sid;

    public void setAccess_token(String access_token)
    {
        this.access_token = access_token;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setConfirm(String confirm)
    {
        this.confirm = confirm;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setSid(String sid)
    {
        this.sid = sid;
    }
}
