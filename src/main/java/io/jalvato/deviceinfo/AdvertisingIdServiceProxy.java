/*
 * Hand-written Binder client for the advertising-id service. Each call writes the interface
 * descriptor and its arguments into a Parcel, sends it to the remote IBinder under a transaction
 * code and reads the reply. getId uses the first transaction code and isLATEnabled the next one,
 * so this order has to match the remote interface.
 */
package io.jalvato.deviceinfo;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import io.jalvato.internal.log.Logger;

class AdvertisingIdServiceProxy implements IInterface {
    private IBinder remote;
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    AdvertisingIdServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Returns null instead of throwing when the transaction or reading the reply fails, and logs
     * the cause; the finally block recycles both parcels on every path.
     */
    public final String getId() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
            // readException rethrows an exception the service wrote into the reply, so it has to
            // run before the result is read.
            _reply.readException();
            _result = _reply.readString();
        } catch(Exception e) {
            Logger.e("Err on getId ", e);
            _result = null;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    /**
     * Unlike getId, a failure here reaches the caller. The argument is sent as 1 or 0, and the
     * reply counts as true only when it equals 1, so a reply of 2 reads as false.
     */
    public final boolean isLATEnabled(boolean value) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeInt(value ? 1 : 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt() == 1;
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
}
