package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder interface implementations.
 */
public abstract class RemoteStub extends Binder implements IInterface {
  /** @param descriptor The descriptor to attach to this interface. */
  public RemoteStub(String descriptor) {
    // Registers this object under the descriptor so queryLocalInterface can return it for
    // in-process callers.
    this.attachInterface(this, descriptor);
  }

  /** @return The IBinder wrapping this object. */
  @Override
  public final IBinder asBinder() {
    return this;
  }

  /** Handles a transaction; returns whether it was handled. */
  public boolean dispatchTransact(int i, Parcel p, Parcel q) {
    return false;
  }

  @Override
  public final boolean onTransact(int code, Parcel parcel1, Parcel parcel2,
      int flags) throws RemoteException {
    // Codes above 0xffffff go to Binder first for its own transactions; everything else must carry
    // this interface's descriptor.
    if (code > 0xffffff) {
      if (super.onTransact(code, parcel1, parcel2, flags)) {
        return true;
      }
    } else {
      // Throws SecurityException when the caller wrote a different descriptor, so dispatchTransact
      // never sees foreign data.
      parcel1.enforceInterface(this.getInterfaceDescriptor());
    }
    // Also reached for high codes Binder did not handle, so subclasses may handle them.
    return this.dispatchTransact(code, parcel1, parcel2);
  }
}
