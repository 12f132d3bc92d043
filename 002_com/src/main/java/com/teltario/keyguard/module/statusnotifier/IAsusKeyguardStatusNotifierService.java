/*
 * Lets a client register and unregister an IAsusKeyguardStatusCallback with a keyguard status
 * service over Binder. Stub.asInterface picks either the in-process object or a Proxy. The Proxy
 * writes the interface token and the callback's binder, then sends code 1 to register or 2 to
 * unregister. Once registered, the service can invoke the callback's Stub with that interface's
 * own codes 1 to 3. If a transaction returns false and Proxy.sDefaultImpl is set, the call goes to
 * that object instead.
 */
package com.teltario.keyguard.module.statusnotifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAsusKeyguardStatusNotifierService extends IInterface
{
    void registerCallback(final IAsusKeyguardStatusCallback callback) throws RemoteException;
    
    void unregisterCallback(final IAsusKeyguardStatusCallback callback) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IAsusKeyguardStatusNotifierService
    {
        /**
         * Returns the static fallback held by Proxy, which is null unless something assigns it.
         */
        public static IAsusKeyguardStatusNotifierService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        
        /**
         * Null in, null out. A binder attached under this descriptor in the current process is
         * returned directly; any other is wrapped in a fresh Proxy.
         */
        public static IAsusKeyguardStatusNotifierService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusNotifierService");
            if (queryLocalInterface != null && queryLocalInterface instanceof IAsusKeyguardStatusNotifierService) {
                return (IAsusKeyguardStatusNotifierService)queryLocalInterface;
            }
            return new Proxy(binder);
        }
        
        private static class Proxy implements IAsusKeyguardStatusNotifierService
        {
            /**
             * Fallback shared by all proxies, read only when transact reports that the code was
             * not handled.
             */
            public static IAsusKeyguardStatusNotifierService sDefaultImpl;
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            @Override
            public void registerCallback(final IAsusKeyguardStatusCallback asusKeyguardStatusCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusNotifierService");
                    IBinder asBinder;
                    // A null callback is written as a null binder. Otherwise its binder is
                    // written, which for a Stub is the Stub itself, so the service gets a handle
                    // back into this process.
                    if (asusKeyguardStatusCallback != null) {
                        asBinder = asusKeyguardStatusCallback.asBinder();
                    }
                    else {
                        asBinder = null;
                    }
                    data.writeStrongBinder(asBinder);
                    // Success, or the absence of a fallback, leads to readException, which
                    // rethrows an exception the service reported. A false return with a fallback
                    // set hands the original callback object to that fallback.
                    if (this.mRemote.transact(1, data, reply, 0) || IAsusKeyguardStatusNotifierService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IAsusKeyguardStatusNotifierService.Stub.getDefaultImpl().registerCallback(asusKeyguardStatusCallback);
                    }
                }
                finally {
                    // Recycling in finally returns both pooled parcels even if transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void unregisterCallback(final IAsusKeyguardStatusCallback asusKeyguardStatusCallback) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusNotifierService");
                    IBinder asBinder;
                    if (asusKeyguardStatusCallback != null) {
                        asBinder = asusKeyguardStatusCallback.asBinder();
                    }
                    else {
                        asBinder = null;
                    }
                    // The callback is parceled exactly as in registerCallback, so passing the same
                    // object sends the same binder.
                    data.writeStrongBinder(asBinder);
                    if (this.mRemote.transact(2, data, reply, 0) || IAsusKeyguardStatusNotifierService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IAsusKeyguardStatusNotifierService.Stub.getDefaultImpl().unregisterCallback(asusKeyguardStatusCallback);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
