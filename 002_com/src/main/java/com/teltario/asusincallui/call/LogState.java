package com.teltario.asusincallui.call;

import java.util.Locale;

/**
 * Facts about one call, written by the presenters and plug-ins while the call lasts and sent as
 * one analytics string (toLogString) when an incoming call ends. Flags only go from false to true.
 */
public class LogState {
    public boolean isIncoming;
    public boolean isMissed;
    public boolean isRejected;

    public boolean viewShown;
    public boolean changedToFullScreen;
    public boolean floatingClicked;
    public boolean fullScreenEvoked;

    public boolean speakerActivated;
    public boolean speakerDeactivated;
    public boolean speakerphoneUsed;

    public boolean autoRecordingOn;
    public boolean recordingUsed;
    public boolean autoRecorded;
    public boolean callRecorded;

    public boolean inCallUiShown;
    public boolean inCallUiShownInFocusMode;
    public boolean inFocusModeOnIncoming;
    public boolean showInCallFromNotification;
    public boolean speakerOnFromNotification;
    public boolean speakerOffFromNotification;
    /** The microphone was muted when the call ended. */
    public boolean muted;

    /** Dock state (Intent.EXTRA_DOCK_STATE) when the call was added. */
    public int dockTypeOnStart;
    /** Dock state (Intent.EXTRA_DOCK_STATE) when the call ended. */
    public int dockType;
    /** 1 for a video call, 0 for a voice call. */
    public int callType;
    /** CallAudioState route when the call ended. */
    public int audioRoute;
    /** How the call was hung up; 0 while not recorded. */
    public int hangupAction;
    /** Why the call was disconnected from the UI; 0 while not recorded. */
    public int disconnectReason;
    /** 1 = in-call UI or heads-up, 2 = mini notification of a game or focus app; 0 unknown. */
    public int incomingUiType;

    public String toLogString() {
        return String.format(Locale.US,
                "incoming:%d,missed:%d,rejected:%d,viewShown:%d,changedToFullScreen:%d,"
                        + "floatingClicked:%d,fullScreenEvoked:%d,speakerActivated:%d,"
                        + "speakerDeactivated:%d,speakerphoneUsed:%d,autoRecordingOn:%d,"
                        + "recordingUsed:%d,autoRecorded:%d,callRecorded:%d,inCallUiShown:%d,"
                        + "inCallUiShownInFocusMode:%d,inFocusModeOnIncoming:%d,"
                        + "showInCallFromNotification:%d,speakerOnFromNotification:%d,"
                        + "speakerOffFromNotification:%d,muted:%d,dockTypeOnStart:%d,dockType:%d,"
                        + "callType:%d,audioRoute:%d,hangupAction:%d,disconnectReason:%d,"
                        + "incomingUiType:%d",
                b(isIncoming), b(isMissed), b(isRejected), b(viewShown), b(changedToFullScreen),
                b(floatingClicked), b(fullScreenEvoked), b(speakerActivated),
                b(speakerDeactivated), b(speakerphoneUsed), b(autoRecordingOn),
                b(recordingUsed), b(autoRecorded), b(callRecorded), b(inCallUiShown),
                b(inCallUiShownInFocusMode), b(inFocusModeOnIncoming),
                b(showInCallFromNotification), b(speakerOnFromNotification),
                b(speakerOffFromNotification), b(muted), dockTypeOnStart, dockType,
                callType, audioRoute,
                hangupAction, disconnectReason, incomingUiType);
    }

    private static int b(boolean value) {
        return value ? 1 : 0;
    }

    @Override
    public String toString() {
        return "LogState{" + toLogString() + "}";
    }
}
