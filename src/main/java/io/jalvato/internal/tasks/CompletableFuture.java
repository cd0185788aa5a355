package io.jalvato.internal.tasks;

/**
 * A value handed from one thread to the threads waiting on it. Once completed it stays completed,
 * so later waits return at once.
 */
public class CompletableFuture<T> {
    private boolean completed = false;
    private T value;

    public synchronized void complete() {
        complete(null);
    }

    public synchronized void complete(T value) {
        this.value = value;
        this.completed = true;
        notifyAll();
    }

    /**
     * Waits up to timeoutMs for completion and returns the value, or null on time-out.
     */
    public synchronized T await(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!completed) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }
}
