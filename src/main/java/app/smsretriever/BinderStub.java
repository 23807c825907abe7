/*
 * Base for service-side binders: attaches itself under its descriptor, lets Binder handle codes
 * above 0xFFFFFF, checks the interface token on all lower codes, and hands every unhandled code to
 * handleTransact.
 */
package app.smsretriever;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
  protected BinderStub(String descriptor) {
    this.attachInterface(this, descriptor);
  }

  public IBinder asBinder() {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean handled=false;

    if (code>0xFFFFFF)
      handled=super.onTransact(code, data, reply, flags);
    else
      data.enforceInterface(this.getInterfaceDescriptor());

    if (!handled)
      return handleTransact(code, data, reply, flags);
    else
      return true;
  }

  protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
    // throw null raises NullPointerException, so subclasses override this.
    throw null;
  }
}
