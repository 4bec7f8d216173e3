/*
 * Binder interface for delivering one head-gesture int from one process to another. The Proxy
 * writes the descriptor token and the gesture into a Parcel and transacts. The Stub's onTransact
 * checks the token, reads the int back and calls onHeadGesture on the implementation. A static
 * defaultImpl, shared by every proxy, is called locally when the remote side does not handle the
 * transaction.
 */
package com.selvovel.glass3.core.sensor;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * AIDL for receiving head gesture events.
 *
 **/
public interface IHeadGestureListener extends IInterface {
   void onHeadGesture(int gestureType) throws RemoteException;

   /** Default implementation for IHeadGestureListener. */
   public static class Default implements IHeadGestureListener {
      @Override
      public void onHeadGesture(int gestureType) throws RemoteException {
      }

      /**
       * Default has no binder behind it, so asBinder returns null.
       */
      @Override public android.os.IBinder asBinder() {
         return null;
      }
   }

   /** Local-side IPC implementation stub class. */
   public static abstract class Stub extends android.os.Binder implements IHeadGestureListener {
      private static final String DESCRIPTOR = "com.selvovel.glass3.core.sensor.IHeadGestureListener";

      /** Construct the stub at attach it to the interface. */
      public Stub() {
         // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this object
         // directly for callers in the same process.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Cast an IBinder object into an com.selvovel.glass3.core.sensor.IHeadGestureListener interface,
       * generating a proxy if needed.
       */
      public static IHeadGestureListener asInterface(android.os.IBinder obj) {
         if ((obj == null)) {
            return null;
         }
         // A local match is returned as is, so same-process calls skip marshalling entirely.
         android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
         if (((iin != null) && (iin instanceof IHeadGestureListener))) {
            return ((IHeadGestureListener) iin);
         }
         // Each call for a remote binder creates a new proxy, but every proxy shares the one
         // static defaultImpl.
         return new HeadGestureListenerProxy(obj);
      }

      @Override
      public android.os.IBinder asBinder() {
         return this;
      }

      public static IHeadGestureListener getDefaultImpl() {
         return HeadGestureListenerProxy.defaultImpl;
      }

      /**
       * Only the first non-null implementation is accepted. Later calls return false, so the
       * fallback cannot be replaced once it is set.
       */
      public static boolean setDefaultImpl(IHeadGestureListener impl) {
         if (HeadGestureListenerProxy.defaultImpl == null && impl != null) {
            HeadGestureListenerProxy.defaultImpl = impl;
            return true;
         }
         return false;
      }

      /**
       * The proxy and the stub must use the same code. This interface's only method uses the first
       * call code.
       */
      static final int TRANSACTION_onHeadGesture = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

      @Override
      public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
            int flags) throws RemoteException {
         switch (code) {
            case INTERFACE_TRANSACTION: {
               reply.writeString(DESCRIPTOR);
               return true;
            }
            case TRANSACTION_onHeadGesture: {
               // Throws SecurityException if the token the proxy wrote with writeInterfaceToken
               // does not match DESCRIPTOR.
               data.enforceInterface(DESCRIPTOR);
               int _arg0;
               _arg0 = data.readInt();
               this.onHeadGesture(_arg0);
               // Marks the reply as error-free, so the proxy's readException returns normally.
               reply.writeNoException();
               return true;
            }
            default: {
               // Binder handles the codes it defines itself and returns false for any others.
               return super.onTransact(code, data, reply, flags);
            }
         }
      }

      private static class HeadGestureListenerProxy implements IHeadGestureListener {
         private android.os.IBinder remote;

         HeadGestureListenerProxy(android.os.IBinder remote) {
            this.remote = remote;
         }

         @Override
         public android.os.IBinder asBinder() {
            return remote;
         }

         @Override
         public void onHeadGesture(int gestureType) throws RemoteException {
            // Both parcels come from a pool and are recycled in finally, including on the early
            // fallback return and when transact throws.
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(gestureType);
               // Flags 0 make this a blocking call that waits for the reply. A false result means
               // the remote side did not handle the code, and in that case the defaultImpl runs
               // locally instead.
               boolean _status = remote.transact(Stub.TRANSACTION_onHeadGesture, _data, _reply,
                     0);
               if (!_status && getDefaultImpl() != null) {
                  getDefaultImpl().onHeadGesture(gestureType);
                  return;
               }
               // Rethrows any exception the remote side wrote into the reply.
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }

         public static IHeadGestureListener defaultImpl;
      }
   }
}
