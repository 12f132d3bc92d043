package com.teltario.asusincallui;

import android.content.Intent;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

/**
 * The service that Telecom binds when a call starts. It hands Telecom's events to the classes
 * that wait for them: calls go to CallList (or ExternalCallList for calls held on another
 * device), audio state to AudioModeProvider, and the UI's lifecycle to InCallPresenter.
 */
public class InCallServiceImpl extends InCallService {

    @Override
    public IBinder onBind(Intent intent) {
        final IBinder binder = super.onBind(intent);
        InCallPresenter.getInstance().setUp(this);
        TelecomAdapter.getInstance().setInCallService(this);
        InCallPresenter.getInstance().maybeStartInCallActivity(this, intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        TelecomAdapter.getInstance().clearInCallService();
        InCallPresenter.getInstance().tearDown();
        return false;
    }

    @Override
    public void onCallAdded(Call call) {
        if (call.getDetails().hasProperty(Call.Details.PROPERTY_IS_EXTERNAL_CALL)) {
            ExternalCallList.getInstance().addCall(this, call);
        } else {
            CallList.getInstance().onCallAdded(this, call);
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        if (call.getDetails().hasProperty(Call.Details.PROPERTY_IS_EXTERNAL_CALL)) {
            ExternalCallList.getInstance().removeCall(call);
        } else {
            CallList.getInstance().onCallRemoved(this, call);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        AudioModeProvider.getInstance().onAudioStateChanged(audioState);
    }

    @Override
    public void onBringToForeground(boolean showDialpad) {
        InCallPresenter.getInstance().bringToForeground(showDialpad);
    }

    @Override
    public void onCanAddCallChanged(boolean canAddCall) {
        InCallPresenter.getInstance().notifyCanAddCallChanged(canAddCall);
    }
}
