package io.jalvato.deviceinfo;

import io.jalvato.internal.Param;

import java.util.List;

/**
 * The Wi-Fi list of the fetch in progress. addCount marks a fetch as pending; the fetch sets the
 * list; await waits for it.
 */
public class WifiFuture {
    private int count = 0;
    private List<Param> wifiList;

    public synchronized void clear() {
        count = 0;
        wifiList = null;
    }

    public synchronized void addCount() {
        count++;
    }

    synchronized void set(List<Param> list) {
        wifiList = list;
        if (count > 0) {
            count--;
        }
        notifyAll();
    }

    /**
     * The list once no fetch is pending, or null when none ends within timeoutMs.
     */
    public synchronized List<Param> await(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (count > 0) {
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
        return wifiList;
    }
}
