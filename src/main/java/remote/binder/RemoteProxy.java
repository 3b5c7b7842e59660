/*
 * Client-side base for hand-written Binder proxies. A subclass builds a request with
 * newRequestParcel, which writes the interface token first, adds its arguments, then sends it with
 * one of three transact helpers. Every helper recycles the request. transactAndReadReply returns
 * the reply, which the caller must read and recycle; transactVoid recycles the reply itself;
 * transactOneway sends with no reply.
 */
package remote.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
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

    protected final Parcel transactAndReadReply(int command, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(command, request, reply, 0x0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        return reply;
    }

    protected final void transactVoid(int command, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(command, request, reply, 0x0);
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int command, Parcel request) {
        try {
            try {
                remote.transact(command, request, null, IBinder.FLAG_ONEWAY);
            } finally {
                request.recycle();
            }
        } catch (RemoteException e) {
            // T is inferred as RuntimeException here, so the checked RemoteException escapes
            // without being declared. The outer throw only ends this branch for the compiler,
            // since rethrowUnchecked never returns.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
