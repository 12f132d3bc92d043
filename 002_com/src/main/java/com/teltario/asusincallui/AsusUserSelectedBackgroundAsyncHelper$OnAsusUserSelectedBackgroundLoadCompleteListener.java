package com.teltario.asusincallui;

import android.graphics.Bitmap;

/**
 * Receives the requested file name and the blurred bitmap, which is null if reading failed.
 */
public interface AsusUserSelectedBackgroundAsyncHelper$OnAsusUserSelectedBackgroundLoadCompleteListener {
   void onBackgroundLoaded(String s, Bitmap bitmap);
}
