package com.teltario.standin;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the instant translation service (com.teltario.instanttranslationservice,
 * IInstantTranslationService), another app that is not installed here. It has no speech or
 * translation engine: each side's text comes back as both the recognised and the translated
 * text, this side's from inputTextDirectly and the far end's from farEndSays. It keeps the
 * languages and the playback switch in the global settings that the app reads back, and calls the
 * registered listeners through their binders.
 */
public class TranslationServiceStandIn extends Binder {

    private static final String SERVICE = "com.teltario.instanttranslationservice.IInstantTranslationService";
    private static final String LISTENER = "com.teltario.instanttranslationservice.IInstantTranslationListener";

    private final Context context;
    private final List<IBinder> listeners = new ArrayList<>();
    private boolean initialized;
    private int sequence;

    public TranslationServiceStandIn(Context context) {
        this.context = context;
    }

    /** The far end says the text; it reaches the app as the far end's recognised and translated text. */
    public void farEndSays(String text) throws RemoteException {
        sendContent(2, "instant_translation_to_lang", text);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 9) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(SERVICE);
        switch (code) {
            case 1: // initTranslate
                initialized = true;
                for (IBinder listener : new ArrayList<>(listeners)) {
                    Parcel call = Parcel.obtain();
                    call.writeInterfaceToken(LISTENER);
                    call.writeInt(1);
                    transact(listener, 4, call);
                }
                break;
            case 2: // releaseTranslate
                initialized = false;
                break;
            case 3: // setFromLanguage
            case 4: // setToLanguage
                Settings.Global.putInt(context.getContentResolver(), code == 3
                        ? "instant_translation_from_lang" : "instant_translation_to_lang", data.readInt());
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case 5: // inputTextDirectly
                sendContent(1, "instant_translation_from_lang", data.readString());
                break;
            case 6: // registerListener
                listeners.add(data.readStrongBinder());
                break;
            case 7: // unregisterListener
                listeners.remove(data.readStrongBinder());
                break;
            case 8: // getVersion
                reply.writeNoException();
                reply.writeString("1");
                return true;
            default: // enableToPlay
                Settings.Global.putInt(context.getContentResolver(), "instant_translation_to_play",
                        data.readInt() != 0 ? 1 : 0);
                break;
        }
        reply.writeNoException();
        return true;
    }

    /**
     * Hands a sentence to the listeners in two steps, as recognised and then as translated (code 1
     * this side's, 2 the far end's). Each text leads with the sentence's number and a space.
     */
    private void sendContent(int code, String languageSetting, String text) throws RemoteException {
        if (!initialized || text == null) {
            return;
        }
        int number = sequence++;
        int language = Settings.Global.getInt(context.getContentResolver(), languageSetting, 0);
        for (IBinder listener : new ArrayList<>(listeners)) {
            for (int step = 0; step < 2; step++) {
                Parcel call = Parcel.obtain();
                call.writeInterfaceToken(LISTENER);
                call.writeInt(number);
                call.writeInt(language);
                call.writeString(step == 0 ? number + " " + text : "");
                call.writeString(step == 0 ? "" : number + " " + text);
                transact(listener, code, call);
            }
        }
    }

    private static void transact(IBinder listener, int code, Parcel call) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            listener.transact(code, call, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            call.recycle();
        }
    }
}
