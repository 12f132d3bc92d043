/*
 * Loads the user's chosen in-call background image off the main thread, blurs it by a degree read
 * from default shared preferences, and hands the resulting drawable to every registered listener.
 * A static map holds each task under its key from onPreExecute until delivery, so obtainTask
 * returns the running task and a caller can add a listener instead of starting a second load. A
 * listener added after delivery is never called.
 */
package com.teltario.asusincallui.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.teltario.asusincallui.AsusUtils;
import com.teltario.asusincallui.ContactsAsyncHelper;
import com.teltario.asusincallui.Log;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AsusAsyncLoadUserSelectedBackgroundTask extends AsyncTask<Void, Void, Void> {
	
	// Tasks in progress by key, so callers can join a load that is already running.
	private static final Map<String, AsusAsyncLoadUserSelectedBackgroundTask> cache = Maps.newHashMap();
	/**
	 * Stays null when reading the file throws IOException, so listeners then receive a null
	 * drawable.
	 */
	private Drawable backgroundDrawable;
    /**
     * Insertion-ordered set: adding the same listener twice still gives one call, in the order
     * first added.
     */
    private Set<ContactsAsyncHelper.OnImageLoadCompleteListener> listeners = new LinkedHashSet<ContactsAsyncHelper.OnImageLoadCompleteListener>(1);
    private Context context;
    private String key;
    
    private AsusAsyncLoadUserSelectedBackgroundTask(Context context, String key) {
    	this.context = context;
    	this.key = key;
    }
    
    /**
     * A cached task is already executing, so callers should only add a listener to it; calling
     * execute again would make AsyncTask throw IllegalStateException.
     */
    public static AsusAsyncLoadUserSelectedBackgroundTask obtainTask(Context context, String key) {
    	AsusAsyncLoadUserSelectedBackgroundTask task = cache.get(key);
    	if (task == null) {
    		task = new AsusAsyncLoadUserSelectedBackgroundTask(context, key);
    	}
    	return task;
    }
    
    private void loadUserSelectedBackground() {
		Log.d(this, "loadUserSelectedBackground");
		Context context = this.context;
		try {
			File src = AsusUtils.getFile(context, "AsusInCallBackground");
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			int DEFAULT_BLUR_DEGREE = 4;
	        // Falls back to a degree of 4 when the preference was never saved.
	        int degree = sharedPrefs.getInt("asus_in_call_background_blur_degree", DEFAULT_BLUR_DEGREE);
			Bitmap userSelectedBackground = AsusUtils.loadBlurredBitmap(src, degree);
			backgroundDrawable = new BitmapDrawable(context.getResources(), userSelectedBackground);
		} catch (IOException e) {
			Log.d(this, "handleMessage: IOException == " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		Log.d(this, "loadUserSelectedBackground Complete");
	}
    
    @Override
    protected Void doInBackground(Void... params) {
    	loadUserSelectedBackground();
		return null;
    }
    
    public void addListener(ContactsAsyncHelper.OnImageLoadCompleteListener listener) {
    	listeners.add(listener);
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        deliverResult(result);
    }
    
    protected void deliverResult(Void result) {
    	// Removing the key first means a later obtainTask for the same key builds a fresh task
    	// that reloads the file.
    	cache.remove(key);
    	Log.d(this, "Complete. Notify " + listeners.size() + " listeners");
    	for (ContactsAsyncHelper.OnImageLoadCompleteListener listener : listeners) {
    		listener.onImageLoadComplete(null, backgroundDrawable, null, key);
    	}
    }
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	// Caching here rather than in the constructor shares only tasks that have started, not
    	// obtained-but-unexecuted ones.
    	cache.put(key, this);
    }
}
