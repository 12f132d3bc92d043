/*
 * Loads the user background image away from the main thread. The first call starts one
 * HandlerThread whose QueryHandler reads the stored blur degree (default 4), loads the private
 * background file and blurs it, then posts a ResultArgs to resultHandler, which calls the
 * listener. Requests run one at a time, in the order they were sent. The worker always loads the
 * fixed private file, and the fileName argument is only returned to the listener with the bitmap.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import java.io.IOException;

public class AsusUserSelectedBackgroundAsyncHelper {
	private static Handler workerHandler = null;

	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that first
	 * initializes this class, and listeners run on that thread.
	 */
	static Handler resultHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			ResultArgs result;
			OnAsusUserSelectedBackgroundLoadCompleteListener listener;
			switch (message.what) {
			    case 1:  // query complete
				    result = (ResultArgs) message.obj;
				    listener = result.listener;
				    if (listener != null) {
					    listener.onBackgroundLoaded(result.fileName, result.bitmap);
				    }
				    break;
			}
		}
	};

	// public method for load background asynchronously
	public static final void loadBackground(Context context, String fileName, OnAsusUserSelectedBackgroundLoadCompleteListener listener) {
		// The worker thread is started once and reused by later calls.
		if (workerHandler == null) {
			HandlerThread thread = new HandlerThread("UserSelectedBackgroundrAsyncWorker");
			thread.start();
			workerHandler = new QueryHandler(thread.getLooper());
		}

		QueryArgs args = new QueryArgs();
		args.context = context;
		args.fileName = fileName;
		args.listener = listener;
		Message queryMessage = workerHandler.obtainMessage(AsusUserSelectedBackgroundAsyncHelper.WORKER_THREAD_QUERY);
		queryMessage.obj = args;
		workerHandler.sendMessage(queryMessage);
	}

	private static final int WORKER_THREAD_QUERY = 1;

	public interface OnAsusUserSelectedBackgroundLoadCompleteListener {
		void onBackgroundLoaded(String s, Bitmap bitmap);
	}

	static class QueryArgs {
		String fileName;
		Context context;
		OnAsusUserSelectedBackgroundLoadCompleteListener listener;

		QueryArgs() {
		}
	}

	static class QueryHandler extends Handler {
		public QueryHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message message) {
			switch(message.what) {
			case WORKER_THREAD_QUERY:
				QueryArgs queryargs = (QueryArgs)message.obj;
				ResultArgs resultargs = new ResultArgs();
				resultargs.fileName = queryargs.fileName;
				resultargs.listener = queryargs.listener;
				Context context = queryargs.context;

				try {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					int blurDegree = prefs.getInt("asus_in_call_background_blur_degree", 4);
					// An IOException leaves bitmap null, and the result is still posted, so the
					// listener receives a null bitmap.
					resultargs.bitmap = AsusUtils.blurBitmap(AsusUtils.loadBackgroundBitmap(context, "AsusInCallBackground"), blurDegree);
				} catch (IOException e) {
					Log.debug(this, "handleMessage: IOException == " + e.getLocalizedMessage());
					e.printStackTrace();
				}

				// Every request gets exactly one result message back, whether or not loading
				// succeeded.
				Message message2 = AsusUserSelectedBackgroundAsyncHelper.resultHandler.obtainMessage(1);
				message2.obj = resultargs;
				AsusUserSelectedBackgroundAsyncHelper.resultHandler.sendMessage(message2);
			}

		}
	}

	static class ResultArgs {
		String fileName;
		OnAsusUserSelectedBackgroundLoadCompleteListener listener;
		Bitmap bitmap;

		ResultArgs() {
		}
	}
}
