/*
 * Batches event requests, stores them in shared preferences, and sends them to a server with
 * retries. Callers pass each request to enqueue, which first applies category rules against the
 * newest queued request. It then adds the request to requestQueue and schedules one flush
 * SEND_DELAY later, so requests arriving meanwhile go out together. sendNow parks requests in
 * localFailQueue while offline and listens for connectivity to flush them. Failed responses go to
 * failQueue with a doubling delay, and after too many retries they go to a secondary server.
 * loadAndSend restores all three queues from storage and sends them, but does nothing when
 * ensureRequestMode is false.
 */
package io.jalvato.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class handles event requests.
 */
public class EventQueue {

    /**
     * Milliseconds the collector waits after the first enqueue before flushing everything queued
     * by then.
     */
    private static final int SEND_DELAY = 5000;
    private static final int SEND_LONG_DELAY = 15000;
    /**
     * Connectivity-change broadcasts, registered for reconnectReceiver whenever a request cannot
     * be sent offline.
     */
    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * When false, enqueue sends each request at once through sendNow and loadAndSend returns
     * without loading anything.
     */
    public static boolean ensureRequestMode = true;
    private static EventQueue instance = null;
    /**
     * Volatile because enqueue sets it and the executor task clears it; true while a delayed flush
     * is pending.
     */
    private volatile boolean isRequestCollectorRunning = false;
    /**
     * Each queue's name is also its key in the "ab_session" preferences, so the three names must
     * stay distinct.
     */
    private RequestQueue requestQueue = new RequestQueue("requestQueue");
    private RequestQueue failQueue = new RequestQueue("failQueue");
    private RequestQueue localFailQueue = new RequestQueue("localFailQueue");
    private Context context;
    private SharedPreferences prefs;
    private ConnectivityManager cm;

    /**
     * Keeps the application context rather than the caller's, since the instance and its receiver
     * outlive any screen.
     */
    private EventQueue(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Lazily creates one shared instance; a null context yields null only before that, and later
     * contexts are ignored.
     */
    public static EventQueue getInstance(Context context) {
        if (instance == null) {
            if (context == null) return null;
            instance = new EventQueue(context);
        }

        return instance;
    }

    public RequestQueue getLocalFailQueue() {
        return localFailQueue;
    }

    public RequestQueue getFailQueue() {
        return failQueue;
    }

    public void loadAndSend() {
        if (!ensureRequestMode) {
            return;
        }
        // Loading appends stored entries to whatever the in-memory queues already hold, rewriting
        // storage on each add.
        requestQueue.loadFromOffline();
        failQueue.loadFromOffline();
        localFailQueue.loadFromOffline();

        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                // Sending requests.
                if (!requestQueue.isEmpty()) {
                    flush(requestQueue);
                }
                if (!failQueue.isEmpty()) {
                    flush(failQueue);
                }
                if (!localFailQueue.isEmpty()) {
                    // localFailQueue uses localFlush because sendNow can put requests back into
                    // that same queue while iterating.
                    localFlush(localFailQueue);
                }
            }
        });
    }


    /**
     * Synchronized so the filtering checks and the add run as one step with respect to other
     * enqueue calls.
     */
    public synchronized void enqueue(final EventRequest request) {
        // a 9162 or 9168 event drops a 9165 / 9166 event on top of the queue
        if (request.eventCategory == 9162 || request.eventCategory == 9168) {
            // Example: if the queue ends with 9166 then 9165, both are removed; if it ends with
            // 9165 then 9166, only the 9166 goes, since 9165 is checked first.
            removeTopEvent(9165);
            removeTopEvent(9166);
        }


        // a 9165 or 9166 event right after a 9162 / 9168 event is ignored
        if (request.eventCategory == 9165 || request.eventCategory == 9166) {
            // Only the newest queued request is checked, so anything queued after the 9162 or 9168
            // lets the event through.
            if (isTopEvent(9162)) {
                Logger.i("ignoring " + request.eventCategory + " event caused by 9162 event");
                return;
            } else if (isTopEvent(9168)) {
                Logger.i("ignoring " + request.eventCategory + " event caused by 9168 event");
                return;
            }
        }

        // a 9260 event removes a 9269 event queued within the last second
        if (request.eventCategory == 9260) {
            // Removes the newest request only when it is a 9269 whose eventTimestamp is under 1000
            // ms old.
            removeRecentEvent(9269);
        }

        // a 9269 event is dropped if a 9260 event was queued within the last second
        if (request.eventCategory == 9269) {
            if (isRecentEvent(9260)) {
                return;
            }
        }

        //prevent duplicate event when closing application
        if (request.eventCategory == 9269) {
            // Unlike the check above, this scans the whole queue, so a 9260 anywhere in it from
            // the last second drops the 9269. A missing timestamp defaults to "0", making the
            // difference huge, so it never matches.
            for (EventRequest q : requestQueue) {
                if (q != null) {
                    String recentTS = q.body.optString("eventTimestamp", "0");
                    if (q.eventCategory == 9260) {
                        if (System.currentTimeMillis() - Long.valueOf(recentTS) < 1000) {
                            Logger.i("ignoring background event caused by 9260 (app shut down) event");
                            return;
                        }
                    }
                }
            }
        }


        // Unbatched mode skips requestQueue and its storage entirely.
        if (!ensureRequestMode) {
            sendNow(request);
            return;
        }
        requestQueue.add(request);

        // A flush is already scheduled and will take this request with the rest.
        if (isRequestCollectorRunning) {
            return;
        }

        Logger.i("Collecting requests...");
        isRequestCollectorRunning = true;

        // The task flushes whatever is queued when it runs, including requests added during the
        // 5000 ms. The flag is cleared before flushing so enqueues during the flush start a new
        // round.
        JalvaToExecutor.runAfterTime(SEND_DELAY, new Runnable() {
            @Override
            public void run() {
                Logger.i("Finished collecting. Sending %d requests.", requestQueue.size());
                isRequestCollectorRunning = false;
                flush(requestQueue);
            }
        });
    }

    /**
     * Removes the first queued request of that category. Removal by object bypasses the overridden
     * remove(), so storage updates only at the next add or saveToOffline.
     */
    public boolean remove(int category) {
        for (EventRequest q : requestQueue) {
            if (q.eventCategory == category) {
                requestQueue.remove(q);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and returns the oldest request whose category is in this set, or null if none is.
     */
    public EventRequest pollEvent() {
        for (EventRequest q : requestQueue) {
            int category = q.eventCategory;
            if (category == 9160 ||
                    category == 9161 ||
                    category == 9162 ||
                    category == 9163 ||
                    category == 9167 ||
                    category == 9168 ||
                    category == 9165 ||
                    category == 9166) {
                requestQueue.remove(q);
                return q;
            }
        }
        return null;
    }

    /**
     * Check if the event with given category exists on top of queue.
     *
     * @return true if the event exists, false otherwise.
     */
    public boolean isTopEvent(int eventCategory) {
        // LinkedBlockingQueue has no peekLast, so walking to the end yields the newest request.
        EventRequest recentRequest = null;
        for (EventRequest q : requestQueue) {
            recentRequest = q;
        }

        if (recentRequest != null && recentRequest.eventCategory == eventCategory) {
            Logger.i("find " + String.valueOf(eventCategory) + " event on top of Queue");
            return true;
        }
        return false;
    }

    /**
     * Remove the event with given category if the event exists on top of queue.
     *
     * @return true if the event exists and deleted, false otherwise.
     */
    public boolean removeTopEvent(int eventCategory) {
        EventRequest recentRequest = null;
        for (EventRequest q : requestQueue) {
            recentRequest = q;
        }

        if (recentRequest != null && recentRequest.eventCategory == eventCategory) {
            Logger.i("Delete " + String.valueOf(eventCategory) + " event.");
            requestQueue.remove(recentRequest);
            return true;
        }
        return false;
    }


    /**
     * Example: if the newest request is a 9269 stamped 400 ms ago it is removed, but if stamped
     * 1500 ms ago it stays.
     */
    public boolean removeRecentEvent(int eventCategory) {
        EventRequest recentRequest = null;
        for (EventRequest q : requestQueue) {
            recentRequest = q;
        }
        if (!isRecentEvent(eventCategory)) {//if recent condition is not true, return false
            return false;
        }
        requestQueue.remove(recentRequest);//delete recentRequest from queue
        return true;
    }


    public boolean isRecentEvent(int eventCategory) {
        EventRequest recentRequest = null;
        for (EventRequest q : requestQueue) {
            recentRequest = q;
        }

        if (recentRequest != null) {
            try {
                // A missing timestamp throws JSONException and a non-numeric one fails in
                // Long.valueOf; both are logged and give false.
                String recentTS = recentRequest.body.getString("eventTimestamp");
                if (recentRequest.eventCategory == eventCategory) {//if same category, compare timestamp
                    if (System.currentTimeMillis() - Long.valueOf(recentTS) < 1000) {//if timestamp is within one second, return true
                        return true;
                    }
                }
            } catch (JSONException e) {
                Logger.e("exception : " + e);
            } catch (Exception e) {
                Logger.e("exception : " + e);
            }
        }

        return false;
    }

    // 큐에 저장된 리퀘스트들을 순서대로 Server로 보냄 (FIFO)
    private void flush(RequestQueue queue) {
        EventRequest request;

        // poll does not persist, so each iteration saves the rest of the queue; unsent requests
        // then survive a process kill mid-flush.
        while ((request = queue.poll()) != null) {
            // retryDelay doubles from 60000, so it first passes this value at 245760000 ms, after
            // twelve doublings.
            if (request.retryDelay > 122880000) {
                // retried too often: hand the request to the secondary server
                request.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(request);
                queue.saveToOffline();
            }
        }
    }


    /**
     * Same as flush(requestQueue), run on the calling thread.
     */
    public void flush() {
        EventRequest request;

        while ((request = requestQueue.poll()) != null) {
            if (request.retryDelay > 122880000) {
                // retried too often: hand the request to the secondary server
                request.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(request);
                requestQueue.saveToOffline();
            }
        }
    }

    // move the requests into an in-memory copy and clear them on disk before sending them
    private void localFlush(RequestQueue queue) {
        EventRequest request;
        // Draining into a transient copy first matters because sendNow adds offline requests back
        // to localFailQueue. Polling that queue directly would pick them up again forever.
        RequestQueue copyQueue = new RequestQueue("copyQueue");

        while ((request = queue.poll()) != null) {
            copyQueue.add(request);
        }
        // The stored entry is emptied before sending; any request that fails again offline is
        // re-added and saved by sendNow.
        queue.saveToOffline();

        while ((request = copyQueue.poll()) != null) {
            if (request.retryDelay > 122880000) {
                // retried too often: hand the request to the secondary server
                request.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(request);
            }
        }
    }

    public void sendNow(final EventRequest request) {
        // Each offline send registers the receiver again; reconnectReceiver handles the repeated
        // deliveries.
        if (!isNetworkConnected()) {
            localFailQueue.add(request);
            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [localFailQueueLength=%d] move to localRequestQueue", localFailQueue.size());
            return;
        }

        request.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest req, ABResponse response) {
                if (response.isFailed()) {
                    // No network is treated like being offline, so these requests wait for
                    // reconnection instead of backing off.
                    if (response == ABResponse.ERROR_NO_NETWORK) {
                        localFailQueue.add(request);
                        context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
                        Logger.d("Internet is unstable - pending request. [localFailQueueLength=%d] move to localRequestQueue", localFailQueue.size());
                        return;
                    }

                    if (request.retryDelay > 122880000) {
                        // retried too often: hand the request to the secondary server
                        request.makeSecondaryServerRequest().callAsync();
                        return;
                    }

                    // Backoff example: 0 becomes 60000 ms, then 120000, 240000, and so on.
                    request.retryDelay = (request.retryDelay == 0) ? 60 * 1000 : request.retryDelay * 2;
                    failQueue.add(request);

                    // The wait uses the just-doubled delay, so each retry waits twice as long as
                    // the one before.
                    JalvaToExecutor.runAfterTime(request.retryDelay, new Runnable() {
                        @Override
                        public void run() {
                            if (!failQueue.isEmpty()) {
                                try {
                                    Logger.i("Retrying request after %d seconds.", request.retryDelay / 1000);
                                    // Removal by object is not persisted, hence the explicit save
                                    // before resending. If the resend fails, sendNow re-adds the
                                    // request with a doubled delay.
                                    failQueue.remove(request);
                                    failQueue.saveToOffline();
                                    sendNow(request);
                                } catch (NullPointerException e) {
                                    Logger.e("the request is already removed ", e);
                                } catch (Exception e) {
                                    Logger.e("FailQueue Runtime Exception ", e);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private boolean isNetworkConnected() {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A connecting network counts as connected, so a send may still come back with
        // ERROR_NO_NETWORK.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Flushes localFailQueue on the first broadcast that finds the network connected,
     * unregistering itself before flushing.
     */
    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                try {
                    EventQueue.this.context.unregisterReceiver(this);
                } catch (IllegalArgumentException alreadyUnregistered) {
                    // Registered once per offline send, so the same broadcast can come again after
                    // the first delivery unregistered it; that one has flushed already.
                    return;
                }
                Logger.i("Internet reconnected!");

                localFlush(localFailQueue);
            }
        }
    };

    /**
     * Mirrors its contents to preferences on add and on the no-argument remove(). poll and
     * remove(Object) do not, so their callers save explicitly.
     */
    class RequestQueue extends LinkedBlockingQueue<EventRequest> {

        private String name;

        public RequestQueue(String name) {
            this.name = name;
        }

        public void loadFromOffline() {
            try {
                // An absent key reads as "[]", which loads nothing. A parse failure stops the
                // loop, but entries added before it stay.
                JSONArray jsonArray = new JSONArray(prefs.getString(name, "[]"));
                for (int i = 0, size = jsonArray.length(); i < size; i++) {
                    this.add(EventRequest.fromJson(jsonArray.get(i).toString()));
                }
            } catch (Exception e) {
                Logger.e("Failed to load " + name + " from offline.", e);
            }
        }

        @Override
        public boolean add(EventRequest eventRequest) {
            boolean ret = super.add(eventRequest);
            saveToOffline();

            return ret;
        }

        @Override
        public EventRequest remove() {
            EventRequest ret = super.remove();
            saveToOffline();

            return ret;
        }

        public void saveToOffline() {
            try {
                JSONArray jsonArray = new JSONArray();
                for (EventRequest eventRequest : this) {
                    jsonArray.put(eventRequest.toJson());
                    prefs.edit().putString(name, jsonArray.toString()).apply();
                }
                // This final write covers an empty queue, where the loop never runs, by storing an
                // empty array.
                prefs.edit().putString(name, jsonArray.toString()).apply();
            } catch (Exception e) {
                Logger.e("exception : " + e);
            } catch (OutOfMemoryError e) {
            }
        }
    }
}
