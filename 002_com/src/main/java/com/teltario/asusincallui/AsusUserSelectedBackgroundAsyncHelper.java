package com.teltario.asusincallui;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Loads the user-selected background on one shared worker thread, blurs it and reports back
 * through resultHandler.
 */
public class AsusUserSelectedBackgroundAsyncHelper {
	private static Handler workerHandler = null;

	/**
	 * Bound to the looper of the thread that first uses this class, so listeners run on that
	 * thread.
	 */
	static Handler resultHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			AsusUserSelectedBackgroundAsyncHelper$ResultArgs result;
			AsusUserSelectedBackgroundAsyncHelper$OnAsusUserSelectedBackgroundLoadCompleteListener listener;
			switch (message.what) {
			    case 1:  // query complete
				    result = (AsusUserSelectedBackgroundAsyncHelper$ResultArgs) message.obj;
				    listener = result.listener;
				    if (listener != null) {
					    listener.onBackgroundLoaded(result.fileName, result.bitmap);
				    }
				    break;
			}
		}
	};

	// public method for load background asynchronously
	public static final void loadBackground(Context context, String fileName, AsusUserSelectedBackgroundAsyncHelper$OnAsusUserSelectedBackgroundLoadCompleteListener listener) {
		// Created on the first call; the thread is never quit, so later loads reuse it and run one
		// at a time.
		if (workerHandler == null) {
			HandlerThread thread = new HandlerThread("UserSelectedBackgroundrAsyncWorker");
			thread.start();
			workerHandler = new AsusUserSelectedBackgroundAsyncHelper$QueryHandler(thread.getLooper());
		}

		AsusUserSelectedBackgroundAsyncHelper$QueryArgs args = new AsusUserSelectedBackgroundAsyncHelper$QueryArgs();
		args.context = context;
		args.fileName = fileName;
		args.listener = listener;
		Message queryMessage = workerHandler.obtainMessage(AsusUserSelectedBackgroundAsyncHelper.WORKER_THREAD_QUERY);
		queryMessage.obj = args;
		workerHandler.sendMessage(queryMessage);
	}

	private static final int WORKER_THREAD_QUERY = 1;
}
