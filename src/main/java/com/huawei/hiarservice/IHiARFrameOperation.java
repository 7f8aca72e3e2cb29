/*
 * Defines a Binder IPC contract with a single call, hitTest, which sends two floats and returns a
 * list of HiARHitResult. On the service side, Stub receives incoming transactions, unpacks the
 * floats and calls the implementation. On the client side, Proxy packs the same floats and waits
 * on transact until the reply arrives. Both sides must write and read the interface token and the
 * two floats in the same order, or enforceInterface fails or the reads misalign.
 */
package com.huawei.hiarservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IHiARFrameOperation extends IInterface {
  List<HiARHitResult> hitTest(float u, float v) throws RemoteException;
  
  public static abstract class Stub extends Binder implements IHiARFrameOperation {
    private static final String DESCRIPTOR = "com.huawei.hiarservice.IHiARFrameOperation";
    
    static final int TRANSACTION_hitTest = 1;
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IHiARFrameOperation asInterface(IBinder obj) {
      if (obj == null)
        return null; 
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      // When the binder lives in this process, the local object is returned as is and no parceling
      // happens; otherwise calls go through a Proxy.
      return (iInterface != null && iInterface instanceof IHiARFrameOperation) ? (IHiARFrameOperation)iInterface : new Proxy(obj);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The descriptor answers INTERFACE_TRANSACTION, and any other unknown code falls through to
      // Binder's default handling.
      if (code != TRANSACTION_hitTest) {
        if (code != INTERFACE_TRANSACTION)
          return super.onTransact(code, data, reply, flags); 
        reply.writeString(DESCRIPTOR);
        return true;
      } 
      data.enforceInterface(DESCRIPTOR);
      float u = data.readFloat();
      float v = data.readFloat();
      List<HiARHitResult> result = hitTest(u, v);
      // The no-exception marker must come before the list, because the Proxy calls readException
      // before reading the result.
      reply.writeNoException();
      reply.writeTypedList(result);
      return true;
    }
    
    private static class Proxy implements IHiARFrameOperation {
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
      
      public List<HiARHitResult> hitTest(float u, float v) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeFloat(u);
          data.writeFloat(v);
          this.mRemote.transact(Stub.TRANSACTION_hitTest, data, reply, 0);
          reply.readException();
          // createTypedArrayList reads back the list that the Stub wrote with writeTypedList.
          return reply.createTypedArrayList(HiARHitResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
}
