/*
 * Receives translation events over Binder: a process holding this listener's binder sends numbered
 * transactions, and Stub.onTransact unpacks each one into a call on one of the four abstract
 * callbacks a subclass implements. Code 1 goes to onNotifyFromContent, 2 to onNotifyToContent, 3
 * to onNotifyToSpeak and 4 to onNotifyInitResult.
 */
package com.teltario.instanttranslationservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInstantTranslationListener extends IInterface
{
    void onNotifyInitResult(boolean active);
    
    void onNotifyToSpeak(int id, int status, boolean success);
    
    void onNotifyFromContent(int id, int type, String source, String result);
    
    void onNotifyToContent(int id, int type, String source, String result);
    
    public static abstract class Stub extends Binder implements IInstantTranslationListener
    {
        /**
         * Attaching the descriptor lets queryLocalInterface return this object to callers in the
         * same process. It also sets the token that every incoming data parcel is checked against.
         */
        public Stub() {
            attachInterface(this, "com.teltario.instanttranslationservice.IInstantTranslationListener");
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Each branch checks the token first, then reads fields in exactly the sender's write
            // order. A boolean arrives as an int, and any nonzero value means true.
            if (code == 1) {
                data.enforceInterface("com.teltario.instanttranslationservice.IInstantTranslationListener");
                this.onNotifyFromContent(data.readInt(), data.readInt(), data.readString(), data.readString());
            }
            else if (code == 2) {
                data.enforceInterface("com.teltario.instanttranslationservice.IInstantTranslationListener");
                this.onNotifyToContent(data.readInt(), data.readInt(), data.readString(), data.readString());
            }
            else if (code == 3) {
                data.enforceInterface("com.teltario.instanttranslationservice.IInstantTranslationListener");
                this.onNotifyToSpeak(data.readInt(), data.readInt(), data.readInt() != 0);
            }
            else if (code == 4) {
                data.enforceInterface("com.teltario.instanttranslationservice.IInstantTranslationListener");
                this.onNotifyInitResult(data.readInt() != 0);
            }
            else {
                // Interface descriptor query
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.teltario.instanttranslationservice.IInstantTranslationListener");
                return true;
            }
            // Only the four known codes reach this point. An empty success header is written so
            // that the caller's readException finds no error.
            reply.writeNoException();
            return true;
        }
    }
}
