/*
 * Defines the client contract for a translation service reached through Binder. Stub.asInterface
 * turns a service binder into an IInstantTranslationService: either the local object, or a Proxy
 * that parcels each call and sends it with transact. registerListener passes an
 * IInstantTranslationListener binder across, so the service can send events back through that
 * listener's Stub. If a transaction returns false and Proxy.sDefaultImpl has been set, the call is
 * handed to that fallback object instead of reading the reply.
 */
package com.teltario.instanttranslationservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstantTranslationService extends IInterface
{
    String getVersion() throws RemoteException;
    
    void initTranslate() throws RemoteException;
    
    boolean setToLanguage(int language) throws RemoteException;
    
    boolean setFromLanguage(int type) throws RemoteException;
    
    void registerListener(IInstantTranslationListener instantTranslationListener) throws RemoteException;
    
    void enableToPlay(boolean enabled) throws RemoteException;
    
    void inputTextDirectly(String language) throws RemoteException;
    
    void releaseTranslate() throws RemoteException;
    
    void unregisterListener(IInstantTranslationListener instantTranslationListener) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IInstantTranslationService
    {
        /**
         * Returns whatever is stored in Proxy.sDefaultImpl. It is null until something assigns it,
         * and each Proxy method checks it before falling back.
         */
        public static IInstantTranslationService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        
        /**
         * A null binder yields null rather than a proxy. When the binder lives in this process and
         * was attached under this descriptor, the local object is returned so calls skip
         * parceling. Any other binder, including one from another process, is wrapped in a new
         * Proxy on each call.
         */
        public static IInstantTranslationService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.teltario.instanttranslationservice.IInstantTranslationService");
            if (queryLocalInterface != null && queryLocalInterface instanceof IInstantTranslationService) {
                return (IInstantTranslationService)queryLocalInterface;
            }
            return new Proxy(binder);
        }
        
        /**
         * Client side. Each method writes the interface token, then its arguments, then sends a
         * fixed code: initTranslate 1, releaseTranslate 2, setFromLanguage 3, setToLanguage 4, inputTextDirectly
         * 5, registerListener 6, unregisterListener 7, getVersion 8, enableToPlay 9. These codes
         * and the argument order must match the service's dispatch.
         */
        private static class Proxy implements IInstantTranslationService
        {
            /**
             * Fallback shared by every Proxy instance and consulted only when transact returns
             * false. Because it is public and static, setting it affects all proxies created by
             * asInterface.
             */
            public static IInstantTranslationService sDefaultImpl;
            /**
             * Binder of the remote service. Each call goes through it, and asBinder hands it back.
             */
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public void releaseTranslate() throws RemoteException {
                // Parcels come from a pool and are recycled in the finally block, so they are
                // returned even when transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // transact returns false when the far side does not handle the code. In that
                    // case, if a fallback implementation exists, the call is forwarded to it.
                    // Otherwise, and on every successful transaction, readException rethrows any
                    // exception the service wrote into the reply.
                    if (this.mRemote.transact(2, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().releaseTranslate();
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so writing this proxy into a parcel
                // sends the service's own binder.
                return this.mRemote;
            }
            
            @Override
            public boolean setFromLanguage(final int type) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // The int is the only argument after the token, so the service must read
                    // exactly one int.
                    data.writeInt(type);
                    boolean result = false;
                    if (this.mRemote.transact(3, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The service answers with an int after the exception header. 1 becomes
                        // true and 0 becomes false, and any other nonzero value is also treated as
                        // true.
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    // Fallback path: the result comes from the default implementation, and nothing
                    // is read from the reply parcel.
                    return IInstantTranslationService.Stub.getDefaultImpl().setFromLanguage(type);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void initTranslate() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // initTranslate sends only the token, and its reply carries just the exception
                    // header.
                    if (this.mRemote.transact(1, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().initTranslate();
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void enableToPlay(final boolean enabled) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // Booleans travel as ints: true is written as 1 and false as 0.
                    data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(9, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().enableToPlay(enabled);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean setToLanguage(final int language) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    data.writeInt(language);
                    boolean result = false;
                    // Mirrors setFromLanguage except for the transaction code, which is 4 instead
                    // of 3.
                    if (this.mRemote.transact(4, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    return IInstantTranslationService.Stub.getDefaultImpl().setToLanguage(language);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void inputTextDirectly(final String language) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // writeString accepts null, so a null language is sent as a null string rather
                    // than failing here.
                    data.writeString(language);
                    if (this.mRemote.transact(5, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().inputTextDirectly(language);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void registerListener(final IInstantTranslationListener instantTranslationListener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    IBinder asBinder;
                    // A null listener is sent as a null binder. Otherwise the listener's binder is
                    // written; for a listener built on IInstantTranslationListener.Stub this is
                    // the Stub itself, so the service receives a handle it can call back across
                    // processes.
                    if (instantTranslationListener != null) {
                        asBinder = instantTranslationListener.asBinder();
                    }
                    else {
                        asBinder = null;
                    }
                    data.writeStrongBinder(asBinder);
                    if (this.mRemote.transact(6, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        // The fallback receives the original listener object, not its binder.
                        IInstantTranslationService.Stub.getDefaultImpl().registerListener(instantTranslationListener);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public String getVersion() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    if (this.mRemote.transact(8, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The version string follows the exception header and is null if the
                        // service wrote null.
                        return reply.readString();
                    }
                    return IInstantTranslationService.Stub.getDefaultImpl().getVersion();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void unregisterListener(final IInstantTranslationListener instantTranslationListener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    IBinder asBinder;
                    // Parcels the listener the same way as registerListener, so passing the same
                    // listener object sends the same binder that was registered.
                    if (instantTranslationListener != null) {
                        asBinder = instantTranslationListener.asBinder();
                    }
                    else {
                        asBinder = null;
                    }
                    data.writeStrongBinder(asBinder);
                    if (this.mRemote.transact(7, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().unregisterListener(instantTranslationListener);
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
