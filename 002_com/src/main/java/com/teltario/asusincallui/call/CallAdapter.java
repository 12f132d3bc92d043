/*
 * Contract for a call-update source that, once started, reports call info, details, number changes
 * and plain updates to one listener.
 */
package com.teltario.asusincallui.call;

import android.telecom.Call;

public interface CallAdapter {

  interface Listener {

    void onCallInfoChanged(CallInfo callInfo);

    void onDetailsChanged(Call.Details details);

    void onUpdate();

    void onNumberChanged(String number);
  }

  void start();

  Listener getListener();

  void setListener(Listener listener);
}
