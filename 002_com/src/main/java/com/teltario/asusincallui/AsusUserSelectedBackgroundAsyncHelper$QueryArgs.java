package com.teltario.asusincallui;

import android.content.Context;

/**
 * Request handed from loadBackground to the worker thread through Message.obj.
 */
class AsusUserSelectedBackgroundAsyncHelper$QueryArgs {
   String fileName;
   Context context;
   AsusUserSelectedBackgroundAsyncHelper$OnAsusUserSelectedBackgroundLoadCompleteListener listener;

   AsusUserSelectedBackgroundAsyncHelper$QueryArgs() {
   }
}
