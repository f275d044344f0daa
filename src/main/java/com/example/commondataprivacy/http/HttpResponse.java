package com.example.commondataprivacy.http;

import retrofit2.Response;

/**
 * Answer of one HttpUtil call, delivered on the main thread. onSuccess gets every HTTP answer,
 * error statuses included (then body() is null and code() tells the status); onFailed gets the
 * cases where no answer came at all.
 */
public interface HttpResponse<T>
{
    void onSuccess(Response<T> response);

    void onFailed(Throwable t);
}
