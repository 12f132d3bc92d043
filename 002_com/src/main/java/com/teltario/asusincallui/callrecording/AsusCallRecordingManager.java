/*
 * Coordinates call recording with an external recorder service through one process-wide instance.
 * init binds to the service over a Messenger, registers a broadcast receiver and resets state.
 * Start and stop requests go out as messages and move the state to WAIT_TO_START or WAIT_TO_STOP,
 * and the receiver later sets START, STOP or FAIL from the service's broadcasts. Every state
 * change is pushed to the registered listeners and may show a toast. release unregisters, unbinds
 * and clears the context, after which start and stop do nothing until init runs again.
 */
package com.teltario.asusincallui.callrecording;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.asusincallui.AsusUtils;
import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.InCallPreferences;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.util.TelecomUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AsusCallRecordingManager {
  /**
   * START, STOP and FAIL come from the service's broadcasts; the WAIT states mean a request was
   * sent and no answer has come yet.
   */
  public enum CallRecordingState {
    START, STOP, FAIL, WAIT_TO_START, WAIT_TO_STOP
  }

  public interface Listener {
    default void onCallRecordingStateChanged(CallRecordingState state) {
    }

    default void onPermissionStateChanged(boolean isAccept) {
    }
  }

  private boolean available = false; // Whether the recording service can be resolved
  private Context context;
  private static final Intent serviceIntent = new Intent()
      .setClassName("com.teltario.soundrecorder", "com.teltario.soundrecorder.RecordingRequestService");
  private CallRecordingState state = CallRecordingState.STOP;
  /**
   * elapsedRealtime at which recording began, or -1 until the first START after init.
   */
  private long recordingStartTime = -1;
  private static AsusCallRecordingManager
      instance;
  /**
   * serviceMessenger carries requests to the bound service and is null while unbound;
   * replyMessenger receives the service's permission answers on the main looper.
   */
  private Messenger serviceMessenger, replyMessenger;

  /**
   * Static, so it outlives init and release; startCallRecording sends a request only while it is
   * true.
   */
  private static boolean callRecordingEnabled;
  /**
   * One-shot flag set by the manual start and stop paths so that the next START or STOP shows a
   * toast; it is cleared once used.
   */
  private boolean showStateToast;

  private Set<Listener> listeners = new HashSet<>();
  private AsusCallRecordingReceiver receiver;

  /**
   * Set from bindService's return value, so repeated bind calls do not bind twice and unbind only
   * runs after a successful bind.
   */
  private boolean bound = false;

  private AsusCallRecordingManager() {
  }

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.debug(AsusCallRecordingManager.this, "onServiceConnected()");
      serviceMessenger = new Messenger(service);
      // The reply handler runs on the main looper, so listeners receive permission callbacks on
      // the main thread.
      replyMessenger = new Messenger(
          new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
              switch (msg.what) {
                // Message 1 carries the permission state in arg1. A value of 0 triggers message 5
                // back to the service, and listeners get isAccept true only when arg1 is 1, so any
                // other value reports false.
                case 1: {
                  Log.debugTagged("AsusCallRecordingManager", "PermissionState is = " + msg.arg1);
                  if (msg.arg1 == 0) {
                    try {
                      if (serviceMessenger != null) {
                        serviceMessenger.send(Message.obtain(null, 5));
                      }
                    } catch (RemoteException err) {
                      Log.e(this, "err = " + err.toString());
                    }
                  }
                  for (Listener listener : listeners) {
                    listener.onPermissionStateChanged(msg.arg1 == 1);
                  }
                  break;
                }
              }
            }
          });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.debug(AsusCallRecordingManager.this, "onServiceDisconnected()");
      handleServiceLost();
    }

    @Override
    public void onNullBinding(ComponentName name) {
      Log.v(AsusCallRecordingManager.this, "onNullBinding()");
      handleServiceLost();
    }

    @Override
    public void onBindingDied(ComponentName name) {
      Log.v(AsusCallRecordingManager.this, "onBindingDied()");
      handleServiceLost();
    }
  };

  /**
   * A disconnect, a null binding and a dead binding are all handled the same way: unbind and drop
   * the messenger, so the next start or stop request binds again.
   */
  private void handleServiceLost() {
    unbindService();
  }

  /**
   * Sends the text as a broadcast to the system UI package, with vibration, rather than showing a
   * local Toast; does nothing after release.
   */
  private void showToast(int res_id) {
    if (null == context) {
      return;
    }
    Intent smartKeyIntent = new Intent("com.teltario.smartkey.toast")
        .setPackage("com.android.systemui");
    smartKeyIntent.putExtra("text", context.getString(res_id));
    smartKeyIntent.putExtra("vibrate", 1);
    context.sendBroadcast(smartKeyIntent);
  }

  /**
   * Returns the cached contact name, or empty when no name is cached or when an emergency call's
   * entry has showName false.
   */
  private String getContactName(Call call) {
    if (null == context) {
      return "";
    }
    ContactInfoCache.ContactCacheEntry contactCacheEntry =
        ContactInfoCache.getInstance(context).getInfo(call.getCallId());
    if (null != contactCacheEntry && !TextUtils.isEmpty(contactCacheEntry.name)) {
      if (call.isEmergency() && !contactCacheEntry.showName) {
        return "";
      }
      return contactCacheEntry.name;
    }
    return "";
  }

  /**
   * A conference call yields its children's non-empty numbers joined by semicolons, so two
   * children give "111;222". An emergency call returns TelecomUtil.getVoiceMailNumber2 for its
   * account; any other call returns the cached number, or empty when nothing is cached.
   */
  private String getDisplayNumber(Call call) {
    if (null == context) {
      return "";
    }
    if (call.isConference()) {
      List<Call> calls = CallList.getInstance().getChildCalls(call);
      ArrayList<String> numbers = new ArrayList<>(calls.size());
      for (Call c : calls) {
        String number = getDisplayNumber(c);
        if (!TextUtils.isEmpty(number)) {
          numbers.add(number);
        }
      }
      return TextUtils.join(";", numbers);
    }

    ContactInfoCache.ContactCacheEntry contactCacheEntry;
    if (call.isEmergency()) {
      PhoneAccountHandle phoneAccountHandle = call.getPhoneAccountHandle();
      return TelecomUtil.getVoiceMailNumber2(context, phoneAccountHandle);
    } else {
      contactCacheEntry = ContactInfoCache.getInstance(context).getInfo(call.getCallId());
    }
    if (null != contactCacheEntry) {
      return call.isEmergency() ? contactCacheEntry.alternateNumber : contactCacheEntry.number;
    }
    return "";
  }

  public static AsusCallRecordingManager getInstance() {
    if (instance == null) {
      instance = new AsusCallRecordingManager();
    }
    return instance;
  }

  /**
   * True while a request is waiting for the service's answer; canRecord refuses new requests then.
   */
  private boolean isTransitioning() {
    switch (state) {
      case WAIT_TO_START:
      case WAIT_TO_STOP:
        return true;
      default:
        return false;
    }
  }

  /**
   * Does nothing when the service is unavailable and never registers a second receiver.
   */
  private void registerReceiver() {
    if (!available) {
      return;
    }

    if (null == receiver) {
      Log.verbose(this, "registerReceiver: new AsusCallRecordingReceiver");
      receiver = new AsusCallRecordingReceiver();
      receiver.register(context);
    } else {
      Log.verbose(this, "registerReceiver: AsusCallRecordingReceiver is NOT null");
    }
  }

  private void unregisterReceiver() {
    if (null != context && null != receiver) {
      Log.verbose(this, "unregisterReceiver: mAsusCallRecordingReceiver is NOT null");
      receiver.unregister(context);
      receiver = null;
    } else {
      Log.verbose(this, "unregisterReceiver: mAsusCallRecordingReceiver is null");
    }
  }

  public void setCallRecordingEnabled(boolean enable) {
    callRecordingEnabled = enable;
  }

  public void disableRecordingPreference() {
    if (null != context) {
      InCallPreferences inCallPreferences = new InCallPreferences(context);
      inCallPreferences.setCallRecordingNeedConfirm(false);
    }
  }

  /**
   * Start and stop requests do nothing until this has run, since they check the context and
   * availability. Listeners are cleared here, so any added before init are dropped. The static
   * enabled flag is not reset.
   */
  public void init(Context context) {
    this.context = context.getApplicationContext();

    final PackageManager pm = context.getPackageManager();
    available = pm.resolveService(serviceIntent, 0) != null;

    bindService();

    this.state = CallRecordingState.STOP;
    this.recordingStartTime = -1;
    this.listeners.clear();

    registerReceiver();

    this.showStateToast = false;
  }

  /**
   * Sends a request only when the call is active and recording is enabled. From STOP or FAIL it
   * moves to WAIT_TO_START and sends message 0 with the name, when there is one, and the number.
   * If the messenger is not connected yet it only binds, and the caller must try again after
   * connection. An inactive call or a disabled flag just replays the current state to listeners.
   */
  public void startCallRecording(Call call) {
    if (available && null != context) {
      if (call.isActive() && isCallRecordingEnabled()) {
        String name = getContactName(call), number = getDisplayNumber(call);
        Log.verbose(this, "startCallRecording: name == " + Log.redact(name)
                          + ", number == " + Log.redact(number));
        Log.verbose(this, "startCallRecording: mCallRecordingState == " + state);

        // A start already under way, or a stop awaiting its answer, is ignored.
        switch (state) {
          case START:
          case WAIT_TO_START:
          case WAIT_TO_STOP:
            break;

          case STOP:
          case FAIL:
          default:
            if (null != serviceMessenger) {
              Message msg;
              try {
                // The state is set before sending so that a failed send can move it to FAIL.
                setCallRecordingState(CallRecordingState.WAIT_TO_START);
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(name)) {
                  bundle.putString("name", name);
                }
                bundle.putString("number", number);
                msg = Message.obtain(null, 0);
                msg.setData(bundle);
                serviceMessenger.send(msg);
              } catch (Exception e) {
                Log.e(this, "startCallRecording: Can not send message. " + e);
                setCallRecordingState(CallRecordingState.FAIL);
              }
            } else {
              bindService();
            }
            break;
        }
      } else {
        Log.debug(this, "The call has not been established and cannot be recorded");
        for (Listener listener : listeners) {
          listener.onCallRecordingStateChanged(state);
        }
      }
    }
  }

  /**
   * Enabling comes first because startCallRecording refuses when the flag is false; the permission
   * query is sent before the start request.
   */
  public void startRecordingManually(Call call) {
    setCallRecordingEnabled(true);
    checkPermissionState();
    showStateToast = true;
    startCallRecording(call);
  }

  /**
   * Clears the enabled flag first, so later automatic starts are refused. From START or
   * WAIT_TO_START it sends message 1 and waits in WAIT_TO_STOP; from any other state, listeners
   * just get the current state.
   */
  public void stopCallRecording() {
    Log.verbose(this, "stopCallRecording");
    if (available && null != context) {
      Log.verbose(this, "stopCallRecording: mCallRecordingState == " + state);
      setCallRecordingEnabled(false);

      switch (state) {
        case START:
        case WAIT_TO_START:
          if (null != serviceMessenger) {
            Message msg;
            try {
              setCallRecordingState(CallRecordingState.WAIT_TO_STOP);
              msg = Message.obtain(null, 1);
              serviceMessenger.send(msg);
            } catch (Exception e) {
              Log.e(this, "stopCallRecording: Can not send message. " + e);
              setCallRecordingState(CallRecordingState.FAIL);
            }
          } else {
            bindService();
          }
          break;

        case WAIT_TO_STOP:
        case STOP:
        case FAIL:
        default:
          for (Listener listener : listeners) {
            listener.onCallRecordingStateChanged(state);
          }
          break;
      }
    }
  }

  public void stopRecordingManually() {
    showStateToast = true;
    stopCallRecording();
  }

  /**
   * A new listener immediately receives the current state; adding the same listener twice has no
   * effect.
   */
  public void addListener(Listener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
      listener.onCallRecordingStateChanged(state);
    }
  }

  /**
   * Asks the service for its permission state with message 4; the answer comes back through
   * replyMessenger. Does nothing while unbound.
   */
  public void checkPermissionState() {
    Message msg = Message.obtain(null, 4);
    msg.replyTo = replyMessenger;
    try {
      if (serviceMessenger != null) {
        serviceMessenger.send(msg);
      }
    } catch (RemoteException err) {
      Log.e(this, "checkPermissionState, err = " + err.toString());
    }
  }

  /**
   * Clearing available makes start, stop and bind no-ops until init runs again.
   */
  public void release() {
    unregisterReceiver();
    unbindService();
    available = false;
    context = null;
  }

  public CallRecordingState getCallRecordingState() {
    return state;
  }

  /**
   * Milliseconds since the START broadcast: a start at 10000 read at 13500 gives 3500. Returns -1
   * before the first START after init.
   */
  public long getElapsedTime() {
    return (-1 == recordingStartTime)
           ? -1 : SystemClock.elapsedRealtime() - recordingStartTime;
  }

  public boolean isCallRecordingEnabled() {
    return callRecordingEnabled;
  }

  /**
   * WAIT_TO_STOP still counts as recording because the service has not confirmed the stop.
   */
  public boolean isRecording() {
    switch (state) {
      case START:
      case WAIT_TO_STOP:
        return true;
      case WAIT_TO_START:
      case STOP:
      case FAIL:
      default:
        return false;
    }
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean isSupportedAccount(PhoneAccountHandle phoneAccountHandle) {
    return TelecomUtil.isSipPhoneAccountHandle(phoneAccountHandle) == false;
  }

  /**
   * A call can be recorded when the service is available, no request is pending, and either
   * recording is already running or the call is not on hold and not on a SIP account. A null call
   * passes only while recording already runs.
   */
  public boolean canRecord(Call call) {
    return isAvailable() && !isTransitioning()
           && (isRecording() || (call != null && !call.isOnHold()
                                 && isSupportedAccount(call.getPhoneAccountHandle())));
  }

  /**
   * Returns the stored need-confirm preference, and true when no context is set.
   */
  public boolean isAutoRecordEnabled() {
    if (null == context) {
      return true;
    }
    InCallPreferences inCallPreferences = new InCallPreferences(context);
    return inCallPreferences.isCallRecordingNeedConfirm();
  }

  public void removeListener(Listener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  /**
   * Called by the receiver and by the send paths; the toasts and listener updates happen in
   * setCallRecordingStateInternal.
   */
  public void setCallRecordingState(CallRecordingState state) {
    setCallRecordingStateInternal(state, false);
  }

  /**
   * Stores the state, shows the matching toast and notifies every listener. isPermissionRequire
   * only chooses the FAIL message text. The one-shot toast flag is consumed on START, STOP or
   * FAIL, and on STOP without it a saved toast shows only on userdebug builds.
   */
  public void setCallRecordingStateInternal(CallRecordingState state, boolean isPermissionRequire) {
    Log.verbose(this, "setCallRecordingState: state == " + state);
    this.state = state;
    switch (this.state) {
      case START:
        if (showStateToast) {
          showToast(R.string.call_recording_start);
          showStateToast = false;
        }
        break;

      case WAIT_TO_START:
        break;

      case WAIT_TO_STOP:
        break;

      case STOP:
        if (showStateToast) {
          showToast(R.string.call_recording_stop);
          showStateToast = false;
        } else if (AsusUtils.isUserdebug()) {
          Toast.makeText(context, R.string.call_recording_saved, Toast.LENGTH_SHORT).show();
        }
        break;

      case FAIL:
        if (showStateToast) {
          showStateToast = false;
        }
        int resId = isPermissionRequire ? R.string.call_recording_general_error_without_permission
                                        : R.string.call_recording_general_error;
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        break;
    }

    for (Listener listener : listeners) {
      listener.onCallRecordingStateChanged(this.state);
    }
  }

  /**
   * Takes an elapsedRealtime timestamp, which getElapsedTime measures from.
   */
  public void setElapsedTime(long elapsedRealtime) {
    Log.verbose(this, "setElapsedTime: " + elapsedRealtime);
    this.recordingStartTime = elapsedRealtime;
  }

  /**
   * BIND_AUTO_CREATE starts the service if needed. bound stays false when binding fails or throws,
   * so a later call tries again.
   */
  private void bindService() {
    if (available && !bound) {
      try {
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.debug(this, "bind()");
      } catch (Exception e) {
        Log.e(this, "bind(): fail due to " + e);
      }
    }
  }

  /**
   * Only serviceMessenger is dropped, so sends stop; replyMessenger is kept.
   */
  private void unbindService() {
    if (bound) {
      Log.debug(this, "unbind()");
      context.unbindService(serviceConnection);
      serviceMessenger = null;
      bound = false;
    }
  }
}
