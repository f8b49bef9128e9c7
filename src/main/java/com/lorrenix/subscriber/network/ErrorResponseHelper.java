/*
 * Turns failed Retrofit responses and thrown call failures into user feedback. A 401 sends the
 * user to LoginActivity and finishes the current activities. Other non-2xx bodies are parsed into
 * ResponseError and shown as an error toast. Thrown failures are logged and toasted with either a
 * no-internet message or a general message. The handleError methods return true when the caller
 * should stop processing the response. Error bodies are read with a plain Moshi adapter that has
 * none of ServiceBuilder's custom adapters.
 */
package com.lorrenix.subscriber.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.LoginActivity;
import com.lorrenix.subscriber.entities.responses.ResponseError;
import com.lorrenix.subscriber.helpers.NoInternetException;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

import retrofit2.Response;

import timber.log.Timber;

public class ErrorResponseHelper {
    private static final String DEFAULT_ERROR_CODE = "general_error";
    private static final String DEFAULT_ERROR_MESSAGE = "An error occurred. Please try again later.";
    private static final int HTTP_CODE_UNAUTHORIZED = 401;

    /**
     * Held weakly, so the adapter may be garbage collected between errors; getJsonAdapter then
     * builds and caches a new one.
     */
    private static WeakReference<JsonAdapter<ResponseError>> wrJsonAdapter;

    private static JsonAdapter<ResponseError> getJsonAdapter() {
        JsonAdapter<ResponseError> jsonAdapter = wrJsonAdapter == null ? null : wrJsonAdapter.get();
        if (jsonAdapter == null) {
            jsonAdapter = new Moshi.Builder().build().adapter(ResponseError.class);
            wrJsonAdapter = new WeakReference<>(jsonAdapter);
        }
        return jsonAdapter;
    }

    public static ResponseError parseErrorBody(Response response) {
        return parseErrorBody(response.errorBody());
    }

    public static ResponseError parseErrorBody(ResponseBody errorBody) {
        if (errorBody != null) {
            try {
                return getJsonAdapter().fromJson(errorBody.source());
            } catch (IOException | JsonDataException e) {
                Timber.e(e);
            }
        }
        // Returned when there is no body, when reading it throws an IOException and when it does
        // not match ResponseError.
        return new ResponseError(DEFAULT_ERROR_CODE, DEFAULT_ERROR_MESSAGE);
    }

    /**
     * Returns true for any 401, even when the activity is null or already finishing and no
     * navigation happens, so callers still stop processing.
     */
    public static boolean handleIfUnauthorized(Activity activity, Response response) {
        if (response.code() == HTTP_CODE_UNAUTHORIZED) {
            Timber.d("WS Call is unauthorized. Killing the activity and opening LoginActivity.");
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(activity, LoginActivity.class);
                // Starting LoginActivity with CLEAR_TOP and then calling finishAffinity finishes
                // this activity and the ones below it with the same affinity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                ActivityCompat.finishAffinity(activity);
            }
            return true;
        }
        return false;
    }

    public static boolean handleError(Activity activity, Response response) {
        return handleError(activity, response, true);
    }

    /**
     * The 401 check runs first, so an expired session redirects to login instead of toasting the
     * parsed error; with showToast false an error still returns true but shows no UI.
     */
    public static boolean handleError(Activity activity, Response response, boolean showToast) {
        if (handleIfUnauthorized(activity, response)) {
            return true;
        }

        if (!response.isSuccessful()) {
            ResponseError error = parseErrorBody(response);
            String message;
            if (error != null) {
                message = error.getUiErrorMessage(activity);
            } else {
                message = activity.getString(R.string.error_general);
            }
            Timber.d("WS Error: %s", message);
            if (showToast) {
                SuperToast.show(activity, message, R.style.ToastError);
            }
            return true;
        }

        return false;
    }

    /**
     * Overload for callers without an Activity. It has no 401 check, so an unauthorized response
     * is parsed and toasted like any other error. A call whose argument is typed as Activity binds
     * to the Activity overload instead.
     */
    public static boolean handleError(Context context, Response response, boolean showToast) {
        if (!response.isSuccessful()) {
            ResponseError error = parseErrorBody(response);
            String message;
            if (error != null) {
                message = error.getUiErrorMessage(context);
            } else {
                message = context.getString(R.string.error_general);
            }
            Timber.d("WS Error: %s", message);
            if (showToast) {
                SuperToast.show(context, message, R.style.ToastError);
            }
            return true;
        }

        return false;
    }

    public static void handleFailure(Context context, Throwable t) {
        handleFailure(context, t, true);
    }

    /**
     * The Crashlytics report for JSON parsing errors happens whether or not a toast is shown; with
     * a null context only logging and that report run.
     */
    public static void handleFailure(Context context, Throwable t, boolean showToast) {
        Timber.e(t);

        handlePotentialParsingException(t);

        if (context != null && showToast) {
            int messageId = R.string.error_general;
            // NoInternetException gets its own message; every other throwable gets the general
            // one.
            if (t instanceof NoInternetException) {
                messageId = R.string.error_no_internet;
            }
            SuperToast.show(context, messageId, R.style.ToastError);
        }
    }

    private static void handlePotentialParsingException(Throwable t) {
        if (t instanceof JsonDataException) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }
}
