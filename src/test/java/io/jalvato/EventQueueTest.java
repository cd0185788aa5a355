package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.jalvato.internal.Param;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.EventRequest;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.EventServer;

/** EventQueue's category rules, its retries and its offline queue. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest extends SdkTestBase {

    @Test
    public void enqueueDropsOrIgnoresTheEventsALaterOneReplaces() throws Exception {
        // getInstance hands back one shared queue, so the second half clears the static field
        // before asking again.
        EventQueue queue = EventQueue.getInstance(app);
        enqueue(queue, 9165, 0);
        enqueue(queue, 9162, 0);
        // Enqueueing 9162 after 9165 leaves only 9162 stored.
        assertEquals(Arrays.asList(9162), stored("requestQueue"));
        enqueue(queue, 9166, 0);
        enqueue(queue, 9168, 0);
        enqueue(queue, 9165, 0);
        // Of the three further enqueues (9166, 9168 and a repeated 9165), only 9168 ends up in the
        // stored list.
        assertEquals(Arrays.asList(9162, 9168), stored("requestQueue"));
        enqueue(queue, 9269, 0);
        enqueue(queue, 9260, 0);
        // 9260 replaces the fresh 9269 before it, and the second 9269 adds nothing.
        enqueue(queue, 9269, 0);
        assertEquals(Arrays.asList(9162, 9168, 9260), stored("requestQueue"));

        // A background event older than a second is not the shutdown's doing: it stays.
        setStatic("io.jalvato.statistics.EventQueue", "instance", null);
        queue = EventQueue.getInstance(app);
        // An age of 5000 ms sets eventTimestamp five seconds in the past.
        enqueue(queue, 9269, 5000);
        enqueue(queue, 9260, 0);
        assertEquals(Arrays.asList(9269, 9260), stored("requestQueue"));
    }

    @Test
    public void failedSendIsRetriedWithADoublingDelayThenGoesToTheSecondaryServer() throws Exception {
        EventServer secondary = EventServer.start(0);
        try {
            // Paths the stand-in does not serve, so every send fails with 404.
            System.setProperty("jalvato.host", "http://127.0.0.1:" + server.getPort() + "/down");
            System.setProperty("jalvato.secondaryHost", "http://127.0.0.1:" + secondary.getPort());
            init();
            JalvaTo.getTracker().sendEvent(new GoalEvent("retried"));
            // Fires the 5000 ms batch timer, so the first send is made and fails with 404.
            timer.run(5000);
            // The delays run 60000, 120000 and so on up to 245760000 (60000 × 2^12), which makes
            // thirteen retries; each must be the only pending timer before it is run.
            for (long delay = 60000; delay <= 245760000L; delay *= 2) {
                waitFor("a retry", () -> !timer.pending().isEmpty());
                assertEquals(Collections.singletonList(delay), timer.pending());
                timer.run(delay);
            }
            waitFor("the secondary server", () -> !secondary.received(eventPath(9360)).isEmpty());
            // One first send plus thirteen retries gives the fourteen requests the primary saw
            // before the event went to the secondary.
            assertEquals(14, received(eventPath(9360)).size());
            assertTrue(timer.pending().isEmpty());
        } finally {
            secondary.stop();
        }
    }

    @Test
    public void aRetryThatGoesThroughLeavesTheStoredFailQueue() throws Exception {
        System.setProperty("jalvato.host", "http://127.0.0.1:" + server.getPort() + "/down");
        init();
        JalvaTo.getTracker().sendEvent(new GoalEvent("retried"));
        timer.run(5000);
        waitFor("a retry", () -> !timer.pending().isEmpty());
        // The failed request stays in failQueue until a retry goes through.
        assertEquals(Collections.singletonList(9360), stored("failQueue"));
        server.accept("/down/.*");
        timer.run(60000);
        // Two requests reach the server: the failed one and the resend.
        waitFor("the resend", () -> received(eventPath(9360)).size() == 2);
        assertEquals(Collections.emptyList(), stored("failQueue"));
    }

    @Test
    public void requestsMadeOfflineAreKeptAndSentOnReconnect() throws Exception {
        init();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JalvaTo.getTracker().sendEvent(new GoalEvent("offline-1"));
        JalvaTo.getTracker().sendEvent(new GoalEvent("offline-2"));
        timer.run(5000);
        // Both goal events go to localFailQueue instead of the server.
        assertEquals(Arrays.asList(9360, 9360), stored("localFailQueue"));
        assertTrue(received(eventPath(9360)).isEmpty());

        // Back for the receiver's check, then gone again for the next ten: the requests stay kept.
        shadowOf(connectivity).setActiveNetworkInfo(new NetworkInfo(online) {
            private int checks;

            @Override
            public boolean isConnectedOrConnecting() {
                // Trace: the first call returns true and leaves checks at 1; calls two to ten
                // return false; from the eleventh call on, checks is above 10 and the method
                // returns true.
                return checks++ == 0 || checks > 10;
            }
        });
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the broadcast receiver now.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(9360, 9360), stored("localFailQueue"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the real network back, the broadcast leads to both kept requests being sent.
        sent(eventPath(9360), 2);
        assertEquals(Collections.emptyList(), stored("localFailQueue"));
        // No more than two arrive, so the kept requests are not sent twice.
        assertFalse(received(eventPath(9360)).size() > 2);
    }

    private static void enqueue(EventQueue queue, int category, long ageMs) {
        // eventTimestamp is the current time minus ageMs, so an age of 0 makes a fresh event.
        queue.enqueue(new EventRequest(category, new Param().put("eventTimestamp", System.currentTimeMillis() - ageMs),
                "http://127.0.0.1:9/unused"));
    }

    /** The categories of a queue as kept in the preferences. */
    private List<Integer> stored(String queueName) throws Exception {
        // A missing key reads as "[]" and gives an empty list; each entry's eventCategory is
        // collected in stored order.
        JSONArray array = new JSONArray(app.getSharedPreferences("ab_session", Context.MODE_PRIVATE).getString(queueName, "[]"));
        List<Integer> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            categories.add(array.getJSONObject(i).getInt("eventCategory"));
        }
        return categories;
    }
}
