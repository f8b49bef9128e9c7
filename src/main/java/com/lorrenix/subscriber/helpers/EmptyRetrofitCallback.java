/*
 * Retrofit callback that ignores both the response and any failure, for requests whose outcome the
 * caller does not need.
 */
package com.lorrenix.subscriber.helpers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmptyRetrofitCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }
}
