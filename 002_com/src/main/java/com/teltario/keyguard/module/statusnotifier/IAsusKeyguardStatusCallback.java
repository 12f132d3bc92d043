/*
 * Receives keyguard status updates over Binder: a caller holding this callback's binder sends
 * codes 1, 2 or 3, and Stub.onTransact turns them into onStatusChanged, onNotificationChanged and
 * onMessageUpdated on a subclass. The binder reaches the service through
 * IAsusKeyguardStatusNotifierService.registerCallback, which writes this Stub into the parcel.
 */
package com.teltario.keyguard.module.statusnotifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAsusKeyguardStatusCallback extends IInterface
{
    void onMessageUpdated(final String message, final boolean flag);
    
    void onNotificationChanged(final boolean flag, final String message);
    
    void onStatusChanged(final boolean flag, final String message);
    
    public static abstract class Stub extends Binder implements IAsusKeyguardStatusCallback
    {
        public Stub() {
            // Attaching the descriptor makes queryLocalInterface return this object within the
            // same process. It also sets the token that incoming parcels are checked against.
            this.attachInterface(this, "com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback");
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        // Interface descriptor query
                        if (code != 1598968902) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback");
                        return true;
                    }
                    else {
                        data.enforceInterface("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback");
                        // Code 3 reads the string before the int, the reverse of codes 1 and 2, so
                        // the sender must write its fields in that order.
                        this.onMessageUpdated(data.readString(), data.readInt() != 0);
                        return true;
                    }
                }
                else {
                    data.enforceInterface("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback");
                    // Any nonzero int becomes true. The reply parcel is left untouched before
                    // returning true.
                    this.onNotificationChanged(data.readInt() != 0, data.readString());
                    return true;
                }
            }
            else {
                data.enforceInterface("com.teltario.keyguard.module.statusnotifier.IAsusKeyguardStatusCallback");
                this.onStatusChanged(data.readInt() != 0, data.readString());
                return true;
            }
        }
    }
}
