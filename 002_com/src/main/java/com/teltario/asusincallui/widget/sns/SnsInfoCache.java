/*
 * Process-wide cache of social-network status per call id, filled on the main thread by starting
 * the asynchronous lookup in SnsInfoUtils. mInfoMap holds the latest entry for each call.
 * mCallBacks holds callbacks waiting on a lookup still in flight, so a call id present there means
 * its lookup has not finished. Each lookup first stores and announces an empty placeholder entry.
 * When FindInfoCallback fires, it replaces the placeholder with the real result, notifies again
 * and drops the waiting callbacks.
 */
package com.teltario.asusincallui.widget.sns;

import android.content.Context;
import android.os.Looper;

import com.teltario.asusincallui.Log;
import com.google.android.collect.Maps;
import com.google.android.collect.Sets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Set;

public class SnsInfoCache {

    private static final String TAG = "SnsInfoCache";

    /**
     * Single shared instance, created lazily in getInstance.
     */
    private static SnsInfoCache sCache = null;
    private final HashMap<String, SnsCacheEntry> mInfoMap = Maps.newHashMap();
    private final HashMap<String, Set<SnsInfoCacheCallback>> mCallBacks =
            Maps.newHashMap();
    private Context mContext;

    private SnsInfoCache(Context context) {
            mContext = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. A different context
     * replaces the stored one, so later lookups use the most recent caller's context.
     */
    public static synchronized SnsInfoCache getInstance(Context context) {
        if (sCache == null) {
            sCache = new SnsInfoCache(context);
        } else if (sCache.mContext != context) {
            sCache.mContext = context;
        }

        return sCache;
    }

    /**
     * Returns the entry as stored, which may be the empty placeholder, or null when no lookup has
     * run for this call.
     */
    public SnsCacheEntry getInfo(String callId) {
        return mInfoMap.get(callId);
    }

    /**
     * Must be called on the main thread with a non-null callback. A cached entry is delivered at
     * once; if its lookup is still pending, the callback is also queued and will hear the final
     * result. With nothing cached or pending, a new lookup starts and the callback hears twice:
     * first the placeholder, then the result.
     */
    public void findInfo(String callId, long contactId, SnsInfoCacheCallback callback) {
        Preconditions.checkState(Looper.getMainLooper().getThread() == Thread.currentThread());
        Preconditions.checkNotNull(callback);
        Log.debugTagged(TAG, "[SnsInfoCache] findInfo(): callId = " + callId);

        SnsCacheEntry cacheEntry = mInfoMap.get(callId);
        Set<SnsInfoCacheCallback> callBacks = mCallBacks.get(callId);
        if (cacheEntry != null) {
            Log.debugTagged(TAG, "[SnsInfoCache] Contact lookup. In memory cache hit; lookup "
                    + (callBacks == null ? "complete" : "still running"));
            callback.onSnsInfoComplete(callId, cacheEntry);
            if (callBacks == null) {
                return;
            }
        }
        if (callBacks != null) {
            callBacks.add(callback);
        } else {
            Log.debugTagged(TAG, "[SnsInfoCache] Social network lookup. In memory cache miss; searching provider.");
            callBacks = Sets.newHashSet();
            callBacks.add(callback);
            mCallBacks.put(callId, callBacks);
            
            // Returns at once with default fields. The real result arrives later through
            // FindInfoCallback, with callId as the cookie.
            SnsInfo snsInfo =
                    SnsInfoUtils
                            .getSnsInfoForContact(mContext, callId, contactId, new FindInfoCallback());
            // Passing false keeps the callbacks registered, so they are notified again when the
            // query completes.
            findInfoQueryComplete(callId, snsInfo, false);
        }
    }

    /**
     * Stores the entry before notifying, so a callback reading getInfo sees the new value.
     * Callbacks are cleared only on the final, asynchronous completion.
     */
    private void findInfoQueryComplete(String callId, SnsInfo snsInfo, boolean didLocalLookup) {
        SnsCacheEntry cacheEntry = buildEntry(mContext, callId, snsInfo);
        Log.debugTagged(TAG, "findInfoQueryComplete(): callId = " + callId
                    + " cacheEntry = "
                    + cacheEntry);

        mInfoMap.put(callId, cacheEntry);
        sendInfoNotifications(callId, cacheEntry);
        if (didLocalLookup) {
            if (cacheEntry.authorId.isEmpty()) {
                Log.debugTagged(TAG, "[SnsInfoCache] Social network lookup. No info");
            }
            clearCallbacks(callId);
        }
    }


    private void clearCallbacks(String callId) {
        mCallBacks.remove(callId);
    }

    /**
     * Normalizes an SnsInfo. A null or empty author id yields an empty author, empty status and
     * timestamp -1, discarding any status. Otherwise a null status becomes an empty string and the
     * timestamp is copied as is.
     */
    private SnsCacheEntry buildEntry(Context context, String callId,
            SnsInfo snsInfo) {
        final SnsCacheEntry entry = new SnsCacheEntry();
        // authorId
        final String authorId;
        // status
        String status = "";
        // timestamp
        long timeStamp = -1;

        // Fill up the info
        if (snsInfo.authorId == null || snsInfo.authorId.isEmpty()) {
            // No author id exists.
            Log.debugTagged(TAG, "buildEntry(): authorId is empty");
            authorId = "";
            status = "";
            timeStamp = -1;
        } else {
            // authorId exists, fill up status and timeStamp
            Log.debugTagged(TAG, "buildEntry(): authorId is not empty, fill status, timeStamp");

            authorId = snsInfo.authorId;

            status = snsInfo.status != null ? snsInfo.status : "";
            timeStamp = snsInfo.timeStamp;
        }

        entry.authorId = authorId;
        entry.status = status;
        entry.timeStamp = timeStamp;
        
        return entry;
    }

    private void sendInfoNotifications(String callId, SnsCacheEntry cacheEntry) {
        final Set<SnsInfoCacheCallback> callBacks = mCallBacks.get(callId);

        if (callBacks != null) {
            for (SnsInfoCacheCallback callBack : callBacks) {
                callBack.onSnsInfoComplete(callId, cacheEntry);
            }
        }
    }

    /**
     * Feeds the async query result back into the cache; the cookie is the call id that
     * SnsInfoUtils passes to the query.
     */
    private class FindInfoCallback implements SnsInfoAsyncQuery.OnQueryCompleteListener {

        @Override
        public void onQueryComplete(int token, Object cookie, SnsInfo snsInfo) {
            final String callId = (String) cookie;
            findInfoQueryComplete(callId, snsInfo, true);
        }
    }

    public static class SnsCacheEntry {
        public String authorId;
        public String status;
        public long timeStamp;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("authorId", authorId)
                    .add("status", status).add("timeStamp", timeStamp).toString();
        }
    }
    
    public interface SnsInfoCacheCallback {
        public void onSnsInfoComplete(String callId, SnsCacheEntry entry);
    }
    
    /**
     * Drops entries and pending callbacks. A query already in flight still stores its result when
     * it completes, but no callback is left to notify.
     */
    public void clearCache() {
        mInfoMap.clear();
        mCallBacks.clear();
    }

}
