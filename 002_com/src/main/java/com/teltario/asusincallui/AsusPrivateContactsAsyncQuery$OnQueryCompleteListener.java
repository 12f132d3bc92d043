package com.teltario.asusincallui;

/**
 * Called once per lookup, after callerInfo holds its final private contact fields.
 */
public interface AsusPrivateContactsAsyncQuery$OnQueryCompleteListener {
   void onQueryComplete(Call call, CallerInfo callerInfo);
}
