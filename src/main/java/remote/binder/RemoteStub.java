/*
 * Server-side base for Binder stubs. It registers itself under the given descriptor and routes
 * incoming calls to dispatchTransaction, which subclasses override.
 */
package remote.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransaction(int command, Parcel request, Parcel reply, int flags) {
        throw new NullPointerException();
    }

    @Override
    public final boolean onTransact(int command, Parcel request, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0xffffff are the call range, so the caller's interface token is checked
        // first. Higher codes are system transactions, which Binder's own onTransact may answer
        // before dispatch.
        if (command <= 0xffffff) {
            request.enforceInterface(this.getInterfaceDescriptor());
        } else {
            if (super.onTransact(command, request, reply, flags)) {
                return true;
            }
        }
        return this.dispatchTransaction(command, request, reply, flags);
    }

}
