// Stand-in for Google Play services' LocationRequest: how often and how accurately fixes are
// wanted, and how many. Two requests with the same values are equal.
package com.google.android.gms.location;

import java.util.Objects;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = interval / 6;
    private int priority = PRIORITY_HIGH_ACCURACY;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * After this many fixes the updates stop by themselves.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationRequest)) {
            return false;
        }
        LocationRequest other = (LocationRequest) o;
        return interval == other.interval
                && fastestInterval == other.fastestInterval
                && priority == other.priority
                && numUpdates == other.numUpdates;
    }

    @Override
    public int hashCode() {
        return Objects.hash(interval, fastestInterval, priority, numUpdates);
    }
}
