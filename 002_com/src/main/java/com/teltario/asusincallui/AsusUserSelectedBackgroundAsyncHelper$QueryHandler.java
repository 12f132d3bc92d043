package com.teltario.asusincallui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;

/**
 * Worker side: reads the private file and blurs it with the stored degree, 4 when unset.
 */
class AsusUserSelectedBackgroundAsyncHelper$QueryHandler extends Handler {
   public AsusUserSelectedBackgroundAsyncHelper$QueryHandler(Looper looper) {
      super(looper);
   }

   public void handleMessage(Message message) {
      switch(message.what) {
      case 1:
         AsusUserSelectedBackgroundAsyncHelper$QueryArgs queryargs = (AsusUserSelectedBackgroundAsyncHelper$QueryArgs)message.obj;
         AsusUserSelectedBackgroundAsyncHelper$ResultArgs resultargs = new AsusUserSelectedBackgroundAsyncHelper$ResultArgs();
         resultargs.fileName = queryargs.fileName;
         resultargs.listener = queryargs.listener;
         Context context = queryargs.context;

         try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int blurDegree = prefs.getInt("asus_in_call_background_blur_degree", 4);
            // fileName is only echoed back; the file read is always "AsusInCallBackground".
            resultargs.bitmap = AsusUtils.blurBitmap(AsusUtils.loadBackgroundBitmap(context, "AsusInCallBackground"), blurDegree);
         } catch (IOException e) {
            Log.debug(this, "handleMessage: IOException == " + e.getLocalizedMessage());
            e.printStackTrace();
         }

         // The result is posted even after an IOException, so the listener must accept a null
         // bitmap.
         Message message2 = AsusUserSelectedBackgroundAsyncHelper.resultHandler.obtainMessage(1);
         message2.obj = resultargs;
         AsusUserSelectedBackgroundAsyncHelper.resultHandler.sendMessage(message2);
      }

   }
}
