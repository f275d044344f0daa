/*
 * Builds and shows an AlertDialog as a side effect of construction, so the object holds no state
 * and callers need not keep a reference to it. Because the dialog cannot be cancelled, the user
 * must press one of its two buttons, and each path then ends in exactly one listener call. The
 * positive path is asynchronous: the dialog closes on the click, and the listener hears the
 * outcome later, on the main thread, when HttpUtil's callback arrives, which is why the Toasts can
 * be shown from there.
 */
package com.example.commondataprivacy.deleteAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.example.commondataprivacy.R;
import com.example.commondataprivacy.http.DeleteUserRequest;
import com.example.commondataprivacy.http.DeleteUserResponse;
import com.example.commondataprivacy.http.HttpResponse;
import com.example.commondataprivacy.http.HttpUtil;

import retrofit2.Response;

/**
 * Asks whether a deleted account is to be reactivated; shows itself when created. Reactivate asks
 * the server to take the deletion back and reports reactivate() once it has; Cancel, or a refused
 * or failed request, reports cancel().
 */
public class ReactivateAccountDialog
{
    private static final String TAG = "ReactivateAccountDialog";

    public interface DialogListener
    {
        void reactivate();

        void cancel();
    }

    public ReactivateAccountDialog(final Context context,
                                   final String url,
                                   final int clientId,
                                   final String accessToken,
                                   final String userId,
                                   final DeleteUserRequest request,
                                   final DialogListener listener)
    {
        // setCancelable(false) blocks the back key and outside touches, so the dialog cannot close
        // without the listener getting an answer.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.reactivate_account_title)
                .setMessage(R.string.reactivate_account_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        listener.cancel();
                    }
                })
                .setPositiveButton(R.string.reactivate, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        // AlertDialog dismisses itself on this click, so nothing is on screen
                        // while the request runs, and only the Toasts below tell the user about a
                        // failure.
                        HttpUtil.reactivateUser(url, clientId, accessToken, userId, request, new HttpResponse<DeleteUserResponse>()
                        {
                            @Override
                            public void onSuccess(Response<DeleteUserResponse> response)
                            {
                                // Success needs both a body and errorId 0. A 500 status gives a
                                // null body, and a 200 with errorId 3 is a refusal, so both go to
                                // the else branch.
                                if (response.body() != null && response.body().getErrorId() == 0)
                                {
                                    listener.reactivate();
                                }
                                else
                                {
                                    // The body's toString shows its errorId, or the log shows null
                                    // when the status was an error.
                                    Log.i(TAG, "onResponse: " + response.code() + " " + response.body());
                                    Toast.makeText(context, R.string.reactivate_account_failed, Toast.LENGTH_SHORT).show();
                                    listener.cancel();
                                }
                            }

                            @Override
                            public void onFailed(Throwable t)
                            {
                                Log.i(TAG, "onFailure: " + t.getMessage());
                                // Here no answer came at all, as with a timeout or no network, so
                                // the user gets the network error text rather than the refusal
                                // text above.
                                Toast.makeText(context, R.string.delete_account_net_error, Toast.LENGTH_SHORT).show();
                                listener.cancel();
                            }
                        });
                    }
                })
                .create();
        dialog.show();
    }
}
