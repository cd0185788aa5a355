package com.quariria.rental.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs pushed steps one after another. Each step gets a Promise and starts the next step by calling
 * promise.next(); a step that never calls it ends the chain there.
 */
public class PromiseQueue {

    private final List<CompleteListener<Promise>> steps = new ArrayList<>();

    public PromiseQueue push(CompleteListener<Promise> step) {
        steps.add(step);
        return this;
    }

    public void run() {
        runStep(0);
    }

    private void runStep(int index) {
        if (index < steps.size()) {
            steps.get(index).onComplete(new Promise(index + 1));
        }
    }

    public class Promise {
        private final int nextIndex;
        private final AtomicBoolean isCalled = new AtomicBoolean(false);

        private Promise(int nextIndex) {
            this.nextIndex = nextIndex;
        }

        /**
         * Only the first call moves the queue on; later calls on the same promise do nothing.
         */
        public void next() {
            if (isCalled.compareAndSet(false, true)) {
                runStep(nextIndex);
            }
        }
    }
}
