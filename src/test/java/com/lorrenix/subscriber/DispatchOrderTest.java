package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/**
 * Dispatch's natural ordering, by which the upcoming list sorts the stub's dispatches: earliest
 * start first, then those with no start, oldest created first.
 */
public class DispatchOrderTest extends AppTest {

    @Test
    public void upcomingDispatchesSortByStartThenUndatedByCreation() throws Exception {
        login();
        List<Dispatch> dispatches = ServiceBuilder.getDispatchWS().getUpcomingDispatches().execute()
                .body().getDispatches();
        Collections.reverse(dispatches);
        Collections.sort(dispatches);

        int n = dispatches.size();
        assertEquals("SR100102", dispatches.get(n - 2).getConfirmationNumber());
        assertEquals("SR100101", dispatches.get(n - 1).getConfirmationNumber());
        for (int i = 1; i < n - 2; i++) {
            assertFalse(dispatches.get(i).getStarting().before(dispatches.get(i - 1).getStarting()));
        }
    }
}
