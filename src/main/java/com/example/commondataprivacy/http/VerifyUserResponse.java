package com.example.commondataprivacy.http;

/**
 * errorId 0 means the account was verified and a code was mailed; sid names this deletion and is
 * sent back with the delete call.
 */
public class VerifyUserResponse
{
    private int errorId;
    private String sid;

    public int getErrorId()
    {
        return errorId;
    }

    public String getSid()
    {
        return sid;
    }

    @Override
    public String toString()
    {
        return "VerifyUserResponse{errorId=" + errorId + ", sid=" + sid + "}";
    }
}
