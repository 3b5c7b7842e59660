/*
 * Client-side base for Binder requests. newRequestParcel starts a request with the interface
 * token, and transactForReply sends it synchronously, always recycles the request and returns the
 * reply for the caller to read and recycle.
 */
package remote.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteRequester implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteRequester(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final Parcel transactForReply(int command, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(command, data, reply, 0);
            // readException rethrows an exception that the remote side wrote into the reply. The
            // reply is recycled before a runtime failure propagates.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

}
