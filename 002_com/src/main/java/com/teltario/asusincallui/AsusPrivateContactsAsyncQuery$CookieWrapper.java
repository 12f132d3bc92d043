package com.teltario.asusincallui;

import android.content.Context;

/**
 * State carried between the chained queries; event picks the next step.
 */
final class AsusPrivateContactsAsyncQuery$CookieWrapper {
   public int event;
   public Context context;
   public Call call;
   public CallerInfo callerInfo;
   public AsusPrivateContactsAsyncQuery$OnQueryCompleteListener listener;

   AsusPrivateContactsAsyncQuery$CookieWrapper() {
   }
}
