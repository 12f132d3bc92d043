package com.teltario.asusincallui.widget.cover;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.teltario.asusincallui.AsusInCallUIUtils;
import com.teltario.asusincallui.Log;
import com.google.android.collect.Maps;
import com.google.android.collect.Sets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Used to store data we've already fetched.
 * <p>
 * Cache is always filled by the CALLBACKS via startingQuery.
 */
public class CoverInfoCache {
    private static final String TAG = "CoverInfoCache";
    /**
     * One shared instance per process; getInstance swaps in the most recent caller's context,
     * which is then used for blurring, preferences and settings lookups.
     */
    private static CoverInfoCache sCache = null;
    private Context mContext;
    private static final int QUERY_TOKEN = -1;

    /**
     * Maps callerId string to cached cover info entry.
     */
    private final HashMap<String, CoverCacheEntry> mInfoMap = Maps.newHashMap();

    /**
     * Maps callerId string to jobs that are listening to cover info query.
     */
    private final HashMap<String, Set<CoverInfoCacheCallback>> mCallBacks
            = Maps.newHashMap();

    public interface CoverInfoCacheCallback {
        void onCoverInfoComplete(CoverCacheEntry cacheEntry);
    }

    public static class CoverCacheEntry {
        public String coverUri;
        public Bitmap cover;
        public boolean isBlured;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("coverUri", coverUri)
                    .toString();
        }
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances. A caller passing a
     * different context replaces the stored one for every later user.
     */
    public static synchronized CoverInfoCache getInstance(Context context) {
        if (sCache == null) {
            sCache = new CoverInfoCache(context);
        }
        else if(sCache.mContext!=context){
            sCache.mContext = context;
        }
        return sCache;
    }

    private CoverInfoCache(Context context) {
        mContext = context;
    }

    /**
     * Retrieves cover info for particular caller. Callback is always executed the complete cover info (from cache).
     */
    public void findInfo(final String callerId, final Context context, boolean isCallerIncoming,
                         long contactId, boolean isPortrait, CoverInfoCacheCallback callback) {
        // This method shall run on main thread only
        Preconditions.checkState(Looper.getMainLooper().getThread() == Thread.currentThread());

        Preconditions.checkNotNull(callback);

        // Portrait and landscape are cached and queried separately; callerId "42" gives keys
        // "42_port" and "42_land".
        final String key = getKey(callerId, isPortrait);
        Log.debugTagged(TAG, "[CoverInfoCache] findInfo(): callerId = " + callerId + " , isPortrait = " + isPortrait + " key = " + key);
        CoverCacheEntry cacheEntry = mInfoMap.get(key);
        Set<CoverInfoCacheCallback> callBacks = mCallBacks.get(key);

        // If there is info in the cache, retrieve it
        if (cacheEntry != null) {
            Log.debugTagged(TAG, "[CoverInfoCache] Cover lookup. In memory cache hit; lookup "
                    + (callBacks == null ? "complete" : "still running"));
            // Blurring replaces the cached bitmap in place and sets isBlured, so it runs at most
            // once per entry. Every later caller for this key, incoming or not, then receives the
            // blurred bitmap.
            if(!isCallerIncoming){
                if(!cacheEntry.isBlured) {//if is not incoming , need callback with "blured" Bitmap
                    cacheEntry.cover = AsusInCallUIUtils.createBlurredBitmap(mContext, cacheEntry.cover);
                    cacheEntry.isBlured = true;
                }
            }
            // On a cache hit the callback fires synchronously, before findInfo returns.
            callback.onCoverInfoComplete(cacheEntry);

            if (callBacks == null) {
                // No outstanding query. Do nothing.
                return;
            }
            // Outstanding query exists for this cookie. Fall through to add callback to listener.
            // callBacks shall be added in below.
        }

        // A set registered under the key marks a query as already started, so the callback joins
        // it instead of starting a second query.
        if (callBacks != null) {
            // Simply add the callback to the queue and return
            callBacks.add(callback);
            return;
        }

        Log.debugTagged(TAG, "[CoverInfoCache] Cover lookup. In memory cache miss; searching provider.");

        // First, start a query for cover info. Specify the callback that will be triggered once the query is complete.
        // Note : Re-use static method for asynchronous cover info query.
        callBacks = Sets.newHashSet();
        callBacks.add(callback);
        mCallBacks.put(key, callBacks);
        CoverInfoAsyncQuery.startQueryCover(
                QUERY_TOKEN, context, callerId, contactId, isPortrait, isCallerIncoming, new FindInfoCallback());
    }

    /**
     * Cache lookup only; returns null on a miss and never starts a query.
     */
    public CoverCacheEntry getInfo(String callerId, boolean isPortrait) {
        final String key = getKey(callerId, isPortrait);
        return mInfoMap.get(key);
    }

    private CoverCacheEntry createCoverCache(String coverUri, Bitmap coverBmp, boolean isBlured) {
        CoverCacheEntry entry = new CoverCacheEntry();
        entry.coverUri = coverUri;
        entry.cover = coverBmp;
        entry.isBlured = isBlured;
        return entry;
    }

    /**
     * Builds the cover info hash key.
     */
    private String getKey(String callerId, boolean isPortrait) {
        if (isPortrait) {
            return callerId + "_port";
        } else {

            return callerId + "_land";
        }
    }

    private void sendCoverNotifications(String key, CoverCacheEntry cacheEntry,
                                        boolean isCallerIncoming) {
        final Set<CoverInfoCacheCallback> callBacks = mCallBacks.remove(key);
        // Listeners are not called when the entry has no URI. This happens when contactId is -1
        // under option 0. Their callbacks are dropped with the set.
        if (callBacks != null && cacheEntry.coverUri != null) {
            for (CoverInfoCacheCallback callBack : callBacks) {
                // A non-incoming result blurs the shared entry once. Listeners after the first get
                // the already blurred bitmap.
                if(!isCallerIncoming){
                    if(!cacheEntry.isBlured){
                        cacheEntry.cover =  AsusInCallUIUtils.createBlurredBitmap(mContext, cacheEntry.cover);
                        cacheEntry.isBlured = true;
                    }
                }
                callBack.onCoverInfoComplete(cacheEntry);
            }
        }
    }

    /**
     * Implements the callback from CoverInfoAsyncQuery.startQueryCover().
     */
    private class FindInfoCallback implements CoverInfoAsyncQuery.OnQueryCompleteListener {

        /**
         * Called when a single cover info query is complete.
         */
        @Override
        public void onCoverInfoQueryComplete(int queryId, String callerId, long contactId,
                                             final String coverUri, boolean isPortrait, boolean isIncoming) {
            Log.debugTagged(TAG, "[CoverInfoCache] onCoverInfoQueryComplete(): contactId: " + contactId + ", callId: " + callerId);

            //get preference setting
            SharedPreferences pref = mContext.getSharedPreferences("incallui", Context.MODE_PRIVATE);

            //get setting option
            boolean showDarkBackground = pref.getInt("show_dark_background_option", 0) == 1;

            Bitmap coverBmp = null;
            String contentUriStr = coverUri;

            //if dark background is not shown
            if (!showDarkBackground) {
                // Option 0 loads the contact's cover from coverUri; option 1 loads a file path
                // saved in preferences. Any other value leaves the cover null.
                int selectCoverOption = pref.getInt("select_incall_background_setting", 0);

                if (selectCoverOption == 0) {
                    if (contactId != -1){
                        coverBmp = CoverInfoUtil.getCoverBitmap(mContext, coverUri);
                    } else {
                        coverBmp = null;
                        // Without a contact, the URI is cleared too, which suppresses listener
                        // notification.
                        contentUriStr = null;
                    }
                 }else if (selectCoverOption == 1) {
                    String coverPath = pref.getString("incall_background_selected_cover_path", null);

                    if (coverPath != null && !coverPath.isEmpty()) {
                        File file = new File(coverPath);

                        // A missing file leaves the cover null but keeps the queried URI, so
                        // listeners are still notified.
                        if (file.exists()) {
                            coverBmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                            contentUriStr = Uri.fromFile(file).toString();
                        }
                    }
                }

                if (coverBmp != null) {
                    coverBmp = AsusInCallUIUtils.ImageCrop(mContext, coverBmp);
                }
            }

            final String key = getKey(callerId, isPortrait);
            // Entries start unblurred; blurring happens lazily when delivered to a non-incoming
            // caller.
            final CoverCacheEntry cacheEntry = createCoverCache(contentUriStr, coverBmp, false);
            Log.debugTagged(TAG, "[CoverInfoCache] onCoverInfoQueryComplete(): key = " + key + " cacheEntry = " + cacheEntry);

            // cache the entry
            mInfoMap.put(key, cacheEntry);

            // notify the listeners
            sendCoverNotifications(key, cacheEntry, isIncoming);
        }
    }

    /**
     * Recycles the cached bitmap, so anyone still holding the entry sees a recycled cover. Pending
     * callbacks are dropped too: a query still running will cache its result but notify no one.
     */
    public void clearCache(String callerId, boolean isPortrait) {
        final String key = getKey(callerId, isPortrait);
        CoverCacheEntry cacheEntry = mInfoMap.get(key);

        if (cacheEntry != null) {
            Log.debugTagged(TAG, "[CoverInfoCache] clearCache(): key = " + key);
            Bitmap coverBitmap = cacheEntry.cover;
            if (coverBitmap != null && !coverBitmap.isRecycled()) {
                coverBitmap.recycle();
                Log.debugTagged(TAG, "[CoverInfoCache] clearCache(): recycle bitmap " + coverBitmap);
            }

            // Holders of this entry can detect the clear by the empty URI.
            cacheEntry.coverUri = "";
        }

        mInfoMap.remove(key);
        mCallBacks.remove(key);
    }

    /**
     * Same as the single-key clear, applied to every key.
     */
    public void clearCache() {
        Log.debugTagged(TAG, "[CoverInfoCache] clearCache(): all");
        Iterator<Map.Entry<String,CoverCacheEntry>> iter = mInfoMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String,CoverCacheEntry> entry = iter.next();
            CoverCacheEntry cacheEntry = entry.getValue();
            Bitmap coverBitmap = cacheEntry.cover;
            if (coverBitmap != null && !coverBitmap.isRecycled()) {
                Log.debugTagged(TAG, "[CoverInfoCache] clearCache(): recycle bitmap " + coverBitmap);
                coverBitmap.recycle();
            }

            cacheEntry.coverUri = "";
        }

        mInfoMap.clear();
        mCallBacks.clear();
    }
}
