/*
 * Defines a Binder callback contract with one call, onPointCloudAvailable, whose HiARPointClouds
 * argument may be null. The Proxy writes a leading int flag: 1 followed by the parcelled object,
 * or 0 alone for null. The Stub reads that flag to decide whether to rebuild the object through
 * its CREATOR. The call is synchronous, so the Proxy waits for the reply and rethrows any
 * exception the Stub side reported.
 */
package com.huawei.hiarservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHiARServiceListener extends IInterface {
  void onPointCloudAvailable(HiARPointClouds points) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IHiARServiceListener {
    private static final String DESCRIPTOR = "com.huawei.hiarservice.IHiARServiceListener";
    
    static final int TRANSACTION_onPointCloudAvailable = 1;
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IHiARServiceListener asInterface(IBinder obj) {
      if (obj == null)
        return null; 
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      // A same-process binder returns the listener itself, while a remote binder is wrapped in a
      // Proxy.
      return (iInterface != null && iInterface instanceof IHiARServiceListener) ? (IHiARServiceListener)iInterface : new Proxy(obj);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only INTERFACE_TRANSACTION, answered with the descriptor, and the callback code are
      // handled here.
      if (code != TRANSACTION_onPointCloudAvailable) {
        if (code != INTERFACE_TRANSACTION)
          return super.onTransact(code, data, reply, flags); 
        reply.writeString(DESCRIPTOR);
        return true;
      } 
      data.enforceInterface(DESCRIPTOR);
      HiARPointClouds points;
      // A nonzero flag means an object follows; for example, a null argument on the Proxy side
      // writes 0, so the implementation receives null.
      if (data.readInt() != 0) {
        points = HiARPointClouds.CREATOR.createFromParcel(data);
      } else {
        points = null;
      } 
      onPointCloudAvailable(points);
      // The reply carries only the no-exception marker, which matches the Proxy reading nothing
      // after readException.
      reply.writeNoException();
      return true;
    }
    
    private static class Proxy implements IHiARServiceListener {
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      
      public void onPointCloudAvailable(HiARPointClouds points) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (points != null) {
            data.writeInt(1);
            points.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          } 
          this.mRemote.transact(Stub.TRANSACTION_onPointCloudAvailable, data, reply, 0);
          reply.readException();
        } finally {
          // The finally block recycles both parcels even when transact or readException throws.
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
}
