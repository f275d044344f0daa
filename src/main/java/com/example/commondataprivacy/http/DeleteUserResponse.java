package com.example.commondataprivacy.http;

/**
 * errorId 0 means the account was deleted (or, for the reactivate call, reactivated).
 */
public class DeleteUserResponse
{
    private int errorId;

    public int getErrorId()
    {
        return errorId;
    }

    @Override
    public String toString()
    {
        return "DeleteUserResponse{errorId=" + errorId + "}";
    }
}
