package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.requests.LoginRequest;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.network.SubscriberWS;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import org.junit.Test;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The app's own Retrofit services against the stub backend: a wrong password is refused with the
 * error the app parses; after log in, the kept cookie opens the calls that need it.
 */
public class BackendServicesTest extends AppTest {

    @Test
    public void wrongPasswordIsRefusedThenLoginCookieOpensSubscriberData() throws Exception {
        SubscriberWS ws = ServiceBuilder.getSubscriberWS();
        Response<Subscriber> refused = ws.login(new LoginRequest(EMAIL, "wrong")).execute();
        assertEquals(401, refused.code());
        assertEquals("invalid_credentials", ErrorResponseHelper.parseErrorBody(refused).getErrorCode());
        assertFalse(SubscriberPrefs.isLoggedIn());
        assertEquals(401, ws.getSubscriberData().execute().code());
        // an error body of another shape, such as a list of messages, gives the default error
        assertEquals("general_error", ErrorResponseHelper.parseErrorBody(
                ResponseBody.create(null, "[\"Bad request\"]")).getErrorCode());

        login();
        assertEquals(EMAIL, ws.getSubscriberData().execute().body().getEmail());
    }
}
