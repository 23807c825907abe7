/*
 * Base for client-side binder proxies: a caller gets a parcel from createRequestParcel, already
 * carrying the interface token, writes its arguments, and passes it to invokeTransaction.
 * invokeTransaction sends it synchronously, rethrows any exception reported in the reply, and
 * recycles both parcels, so the data parcel must not be reused afterwards.
 */
package app.smsretriever;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class BaseProxy implements IInterface {
  private final IBinder binder;
  private final String interfaceDescriptor;

  protected BaseProxy(IBinder binder, String interfaceDescriptor) {
    this.binder=binder;
    this.interfaceDescriptor=interfaceDescriptor;
  }

  public IBinder asBinder() {
    return binder;
  }

  protected final Parcel createRequestParcel() {
    Parcel parcel=Parcel.obtain();
    parcel.writeInterfaceToken(interfaceDescriptor);
    return parcel;
  }

  protected final void invokeTransaction(int what, Parcel data) {
    try {
      Parcel reply=Parcel.obtain();

      try {
        binder.transact(what, data, reply, 0);
        reply.readException();
      } finally {
        data.recycle();
        reply.recycle();
      }
    } catch (Throwable e) {
      throw BaseProxy.<RuntimeException>rethrowUnchecked(e);
    }
  }

  // Rethrows any throwable, checked ones included, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
