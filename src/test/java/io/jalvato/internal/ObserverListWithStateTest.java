/*
 * Checks ObserverListWithState: an observer of a state runs on every setState to it, even when
 * that state already holds, while a once callback runs a single time, either on the next entry or
 * at once if its state is current.
 */
package io.jalvato.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ObserverListWithStateTest {

    @Test
    public void observeRunsOnEveryEntryAndOnceOnlyOnTheNextOrAtOnce() {
        ObserverListWithState<String> states = new ObserverListWithState<>();
        List<String> calls = new ArrayList<>();
        states.observe("A", () -> calls.add("observe A"));
        states.once("A", () -> calls.add("once A"));
        states.once("B", () -> calls.add("once B"));

        states.setState("A");
        assertEquals(Arrays.asList("observe A", "once A"), calls);
        states.setState("A");
        assertEquals(Arrays.asList("observe A", "once A", "observe A"), calls);
        // A is current here, so this once callback runs inside the call.
        states.once("A", () -> calls.add("once A, already held"));
        assertEquals("once A, already held", calls.get(3));

        states.setState("B");
        assertEquals(Arrays.asList("observe A", "once A", "observe A", "once A, already held", "once B"), calls);
        assertEquals("A", states.getPreviousState());
        // Setting B again adds no call: B has no observer and its once callback is spent.
        states.setState("B");
        assertEquals(5, calls.size());
    }
}
