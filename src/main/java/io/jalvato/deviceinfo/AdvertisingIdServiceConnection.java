package io.jalvato.deviceinfo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Hands the advertising-id service's binder to the thread waiting for it. The connection is
 * delivered on the main thread, so the wait must happen on another one.
 */
class AdvertisingIdServiceConnection implements ServiceConnection {
    private static final long TIMEOUT_MS = 10000;

    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IBinder binder;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // nothing to do
    }

    IBinder waitForServiceConnected() throws InterruptedException, TimeoutException {
        if (!connected.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("The advertising id service did not connect.");
        }
        return binder;
    }
}
