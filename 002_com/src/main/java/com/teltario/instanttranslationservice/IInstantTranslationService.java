package com.teltario.instanttranslationservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstantTranslationService extends IInterface
{
    String getLanguage() throws RemoteException;
    
    void initialize() throws RemoteException;
    
    boolean isLanguageEnabled(int language) throws RemoteException;
    
    boolean isSupported(int type) throws RemoteException;
    
    void registerListener(IInstantTranslationListener instantTranslationListener) throws RemoteException;
    
    void setEnabled(boolean enabled) throws RemoteException;
    
    void setTargetLanguage(String language) throws RemoteException;
    
    void start() throws RemoteException;
    
    void unregisterListener(IInstantTranslationListener instantTranslationListener) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IInstantTranslationService
    {
        public static IInstantTranslationService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        
        /**
         * Returns null for a null binder. If the service lives in this process, it returns the
         * local object so calls skip parceling. Otherwise it returns a Proxy that forwards each
         * call over the binder.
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
         * fixed code: initialize 1, start 2, isSupported 3, isLanguageEnabled 4, setTargetLanguage
         * 5, registerListener 6, unregisterListener 7, getLanguage 8, setEnabled 9. These codes
         * and the argument order must match the service's dispatch.
         */
        private static class Proxy implements IInstantTranslationService
        {
            /**
             * Fallback used when the remote does not handle a code. Null means there is no
             * fallback.
             */
            public static IInstantTranslationService sDefaultImpl;
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public void start() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // transact returns false when the remote did not handle the code. Only then,
                    // and only if a default is set, does the call go to the fallback. Otherwise
                    // readException rethrows any exception the service reported.
                    if (this.mRemote.transact(2, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().start();
                    }
                }
                finally {
                    // Both parcels go back to the pool even when the call throws. Nothing may read
                    // them after this point.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            @Override
            public boolean isSupported(final int type) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    data.writeInt(type);
                    boolean result = false;
                    if (this.mRemote.transact(3, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        // The exception header comes first in the reply, so the result can only be
                        // read after it.
                        reply.readException();
                        // The service sends the boolean as an int, and nonzero means true.
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    return IInstantTranslationService.Stub.getDefaultImpl().isSupported(type);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void initialize() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    if (this.mRemote.transact(1, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().initialize();
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void setEnabled(final boolean enabled) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // Booleans are sent as 1 or 0.
                    data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(9, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().setEnabled(enabled);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean isLanguageEnabled(final int language) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    data.writeInt(language);
                    boolean result = false;
                    if (this.mRemote.transact(4, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    return IInstantTranslationService.Stub.getDefaultImpl().isLanguageEnabled(language);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void setTargetLanguage(final String language) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    // A null language is written as a null string rather than failing here.
                    data.writeString(language);
                    if (this.mRemote.transact(5, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().setTargetLanguage(language);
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
                    // A null listener is sent as a null binder instead of throwing.
                    if (instantTranslationListener != null) {
                        asBinder = instantTranslationListener.asBinder();
                    }
                    else {
                        asBinder = null;
                    }
                    // Sending the listener's binder lets the service call back into this process.
                    // For a Stub listener, that binder is the Stub itself.
                    data.writeStrongBinder(asBinder);
                    if (this.mRemote.transact(6, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    }
                    else {
                        IInstantTranslationService.Stub.getDefaultImpl().registerListener(instantTranslationListener);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public String getLanguage() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.teltario.instanttranslationservice.IInstantTranslationService");
                    if (this.mRemote.transact(8, data, reply, 0) || IInstantTranslationService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Read after readException because the reply starts with the exception
                        // header. The string may come back null.
                        return reply.readString();
                    }
                    return IInstantTranslationService.Stub.getDefaultImpl().getLanguage();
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
