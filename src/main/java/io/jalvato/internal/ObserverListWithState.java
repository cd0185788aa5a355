package io.jalvato.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a state and the callbacks waiting on it. observe(..) callbacks run on every entry into
 * their state; once(..) callbacks run on the next entry only, or at once on the caller's thread
 * when the state already holds. Callbacks run on the thread that sets the state, outside the lock.
 */
public class ObserverListWithState<S> {

    public interface Callback {
        void call();
    }

    protected S previousState;
    protected S currentState;

    private final Map<S, List<Callback>> observers = new HashMap<>();
    private final Map<S, List<Callback>> onceCallbacks = new HashMap<>();

    /**
     * Every call counts as an entry, also into the state already held, and moves the current
     * state into the previous one.
     */
    public void setState(S state) {
        List<Callback> toCall = new ArrayList<>();
        synchronized (this) {
            previousState = currentState;
            currentState = state;
            List<Callback> observing = observers.get(state);
            if (observing != null) {
                toCall.addAll(observing);
            }
            List<Callback> waiting = onceCallbacks.remove(state);
            if (waiting != null) {
                toCall.addAll(waiting);
            }
        }
        for (Callback callback : toCall) {
            callback.call();
        }
    }

    public synchronized S getState() {
        return currentState;
    }

    public synchronized S getPreviousState() {
        return previousState;
    }

    public synchronized void observe(S state, Callback callback) {
        List<Callback> list = observers.get(state);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(state, list);
        }
        list.add(callback);
    }

    public void once(S state, Callback callback) {
        synchronized (this) {
            if (currentState != state) {
                List<Callback> list = onceCallbacks.get(state);
                if (list == null) {
                    list = new ArrayList<>();
                    onceCallbacks.put(state, list);
                }
                list.add(callback);
                return;
            }
        }
        callback.call();
    }
}
