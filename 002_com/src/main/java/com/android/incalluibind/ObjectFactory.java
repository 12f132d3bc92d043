/*
 * Static factory whose three methods each return null for every argument, so callers get no
 * intent, no emergency call listener and no contact utilities object.
 */
package com.android.incalluibind;

import android.content.Context;
import android.content.Intent;

import com.teltario.asusincallui.AsusCallCardPresenter.EmergencyCallListener;
import com.teltario.asusincallui.ContactUtils;

public class ObjectFactory {

  public static Intent createIntent(Context context) {
    return null;
  }

  public static EmergencyCallListener createEmergencyCallListener() {
    return null;
  }

  public static ContactUtils createContactUtils(Context context) {
    return null;
  }
}
