package com.teltario.asusincallui;

import android.graphics.Bitmap;

/**
 * Result handed back to resultHandler; bitmap stays null when loading failed.
 */
class AsusUserSelectedBackgroundAsyncHelper$ResultArgs {
   String fileName;
   AsusUserSelectedBackgroundAsyncHelper$OnAsusUserSelectedBackgroundLoadCompleteListener listener;
   Bitmap bitmap;

   AsusUserSelectedBackgroundAsyncHelper$ResultArgs() {
   }
}
