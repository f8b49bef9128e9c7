/*
 * Cancels each non-null Call passed in, ignoring a null or empty argument list.
 */
package com.lorrenix.subscriber.network;

import retrofit2.Call;

public class RetrofitCallHelper {

    public static void cancelCalls(Call... calls) {
        if (calls != null && calls.length != 0) {
            for (Call call : calls) {
                if (call != null) {
                    call.cancel();
                }
            }
        }
    }
}
