package com.cyrero.kidswatch.httpservice;

import android.content.Context;
import android.util.Log;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's Retrofit callback. An answer whose error id is not 0 is kept in mBaseResponse and goes
 * to handleErrorResponseMessage; any other answer goes to DoAfterSuccess. A failed transport goes
 * to handleRetrofitError, then DoAfterFailure. The context may be null: nothing is shown then.
 */
public abstract class HttpResponseCallback<T> implements Callback<T> {

    private final Context mContext;
    private final String mTag;
    protected BaseResponse mBaseResponse;

    public HttpResponseCallback(Context context, String tag) {
        mContext = context;
        mTag = tag;
    }

    public abstract void DoAfterSuccess(T t);

    public abstract void DoAfterFailure();

    @Override
    public void success(T t, Response response) {
        if (t instanceof BaseResponse && ((BaseResponse) t).getErrorId() != 0) {
            mBaseResponse = (BaseResponse) t;
            handleErrorResponseMessage(mBaseResponse.getErrorId(), response);
        } else {
            DoAfterSuccess(t);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        handleRetrofitError(error);
        DoAfterFailure();
    }

    /**
     * Tells the user that the server refused the request.
     */
    public void handleErrorResponseMessage(int errorId, Response response) {
        Log.e(mTag, "error " + errorId + " from " + (response == null ? "" : response.getUrl()));
        if (mContext != null) {
            CommonUtil.showMessage(mContext, mContext.getString(R.string.server_error, errorId));
        }
    }

    /**
     * Tells the user that the server could not be reached.
     */
    public void handleRetrofitError(RetrofitError error) {
        Log.e(mTag, "request failed: " + error.getMessage());
        if (mContext != null) {
            CommonUtil.showMessage(mContext, mContext.getString(R.string.network_error));
        }
    }
}
