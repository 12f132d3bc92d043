package com.teltario.standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SystemUI's keyguard status service
 * (com.teltario.keyguard.module.statusnotifier.AsusKeyguardStatusNotifierService), which the app's
 * auto launch binds. It takes callbacks (transactions 1 register, 2 unregister) and tells each one
 * whether the keyguard shows (callback transaction 1), when it registers and on each change given
 * with setShowing.
 */
public class KeyguardStatusStandIn extends Binder {

    private static final String SERVICE = "com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusNotifierService";
    private static final String CALLBACK = "com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback";

    private final List<IBinder> callbacks = new ArrayList<>();
    private boolean showing;

    /** The keyguard shows or goes away. */
    public void setShowing(boolean showing) throws RemoteException {
        this.showing = showing;
        for (IBinder callback : new ArrayList<>(callbacks)) {
            tell(callback);
        }
    }

    private void tell(IBinder callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK);
            data.writeInt(showing ? 1 : 0);
            data.writeString(null);
            callback.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(SERVICE);
        IBinder callback = data.readStrongBinder();
        if (code == 1) {
            callbacks.add(callback);
            tell(callback);
        } else {
            callbacks.remove(callback);
        }
        reply.writeNoException();
        return true;
    }
}
