/*
 * A counter served in-process through RemoteStub is called by two helpers that wrap the same
 * binder. CounterProxy handles add, reset and a one-way note; CounterRequester handles get. Each
 * side writes and reads parcels in the same order, and the stub's switch picks a branch by command
 * code. The total kept in the stub is shared by both clients.
 */
package remote;

import static org.junit.Assert.assertEquals;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import remote.binder.RemoteProxy;
import remote.binder.RemoteStub;
import remote.client.RemoteRequester;

/** An example of the Binder helpers: each call lands on the stub's branch for its command. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
  static final String DESCRIPTOR = "example.Counter";
  /**
   * Command codes start at FIRST_CALL_TRANSACTION, the first code Binder leaves to applications.
   */
  static final int ADD = IBinder.FIRST_CALL_TRANSACTION;
  static final int GET = IBinder.FIRST_CALL_TRANSACTION + 1;
  static final int RESET = IBinder.FIRST_CALL_TRANSACTION + 2;
  static final int NOTE = IBinder.FIRST_CALL_TRANSACTION + 3;

  static class CounterStub extends RemoteStub {
    /**
     * Kept across calls, so add 5 then add 2 returns 7.
     */
    int total;
    final List<String> notes = new ArrayList<>();

    CounterStub() {
      super(DESCRIPTOR);
    }

    @Override
    protected boolean dispatchTransaction(int command, Parcel request, Parcel reply, int flags) {
      switch (command) {
        case ADD:
          total += request.readInt();
          reply.writeNoException();
          reply.writeInt(total);
          return true;
        case GET:
          reply.writeNoException();
          reply.writeInt(total);
          return true;
        case RESET:
          total = 0;
          reply.writeNoException();
          return true;
        case NOTE:
          notes.add(request.readString());
          return true;
        default:
          return false;
      }
    }
  }

  static class CounterProxy extends RemoteProxy {
    CounterProxy(IBinder remote) {
      super(remote, DESCRIPTOR);
    }

    int add(int n) throws RemoteException {
      Parcel request = newRequestParcel();
      request.writeInt(n);
      Parcel reply = transactAndReadReply(ADD, request);
      int total = reply.readInt();
      reply.recycle();
      return total;
    }

    void reset() throws RemoteException {
      transactVoid(RESET, newRequestParcel());
    }

    /**
     * No RemoteException is declared here and nothing is read back.
     */
    void note(String text) {
      Parcel request = newRequestParcel();
      request.writeString(text);
      transactOneway(NOTE, request);
    }
  }

  static class CounterRequester extends RemoteRequester {
    CounterRequester(IBinder remote) {
      super(remote, DESCRIPTOR);
    }

    int get() throws RemoteException {
      Parcel reply = transactForReply(GET, newRequestParcel());
      int total = reply.readInt();
      reply.recycle();
      return total;
    }
  }

  @Test
  public void eachCallReachesTheBranchOfItsCommand() throws RemoteException {
    CounterStub stub = new CounterStub();
    CounterProxy proxy = new CounterProxy(stub.asBinder());
    // Both clients wrap the same binder, so the requester reads the total the proxy changed.
    CounterRequester requester = new CounterRequester(stub.asBinder());

    assertEquals(5, proxy.add(5));
    assertEquals(7, proxy.add(2));
    assertEquals(7, requester.get());
    proxy.note("hello");
    // A binder in the same process runs even a one-way call before transact returns, so the note
    // is already recorded here.
    assertEquals(List.of("hello"), stub.notes);
    proxy.reset();
    assertEquals(0, requester.get());
  }
}
