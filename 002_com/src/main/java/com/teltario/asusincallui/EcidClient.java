/*
 * Runs caller-ID lookups for calls against a content provider and feeds the results into the
 * contact cache and any registered UI listeners. startEcidLookupQuery makes one record per call ID
 * in a shared static map and starts an async query through that record's AsyncQueryHandler. It
 * also registers a single shared ContentObserver on the lookup URI; when the provider signals a
 * change, the observer reissues queries, and onQueryComplete copies the cursor columns into public
 * fields, loads the image and calls each listener's onUpdate. Callers read results through
 * updateContactInfo, hasCityId and getCityId, and newIncoming and addContact must be called first
 * for the flags and the name and photo rules to apply. clearAllCalls resets all shared state and
 * unregisters the observer, and EcidInCallService can push a later CNAP name that triggers a fresh
 * query.
 */
package com.teltario.asusincallui;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemProperties;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.TextView;

import com.teltario.asusincallui.ContactInfoCache.ContactCacheEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class for Cequint City Identifier integration with Dialer
 *
 */
public class EcidClient {
	/**
	 * Compile-time true, so every `if (DBG)` log call in this class runs; setting it false removes
	 * the guarded debug logging but not the unguarded Log calls.
	 */
	private static final boolean DBG = true;

		// Lookup flags
	public static final int CALLERID_LOOKUP_USER_PROVIDED_CID       = 0x0001;
	/**
	 * These are distinct bits that startEcidLookupQuery ORs into m_nFlags, and executeLookupQuery
	 * sends them as decimal text; an incoming call gets 0x0020 | 0x0002 = 0x22, sent as "34". Only
	 * the incoming-call, system-provided and user-provided bits are set in this class.
	 */
	public static final int CALLERID_LOOKUP_SYSTEM_PROVIDED_CID     = 0x0002;
	public static final int CALLERID_LOOKUP_NETWORK_IS_OUTSIDE_NANP = 0x0004;
	public static final int CALLERID_LOOKUP_INCLUDING_CNAM          = 0x0008;
	public static final int CALLERID_LOOKUP_DATA_ACCESS_NOT_PERMITTED = 0x0010;
	public static final int CALLERID_LOOKUP_INCOMING_CALL           = 0x0020;

	/**
	 * The same URI is used for queries and for registering the observer; onChange compares a
	 * notified URI's last path segment with this URI's last segment to tell a notification for all
	 * lookups from one for a single number.
	 */
	private static final String LOOKUP_URI_STRING =
	    "content://com.cequint.ecid/incalllookup";
      private static final String ECID_AOSP_VERSION = "2.5.0.0";

	/**
	 * Holds the resolver the observer was registered on so unRegisterObserverIfNeeded unregisters
	 * from that same resolver without keeping it alive.
	 */
	private static WeakReference<ContentResolver> observerCr = null;

	private static final int LOOKUP_NFLAGS = 0;
	private static final int LOOKUP_PCNAME = 1;

	private static final String TAG      = "Phone-ECID";

	// Map to keep track of all current EcidClient objects
	private static HashMap<String, EcidClient> m_mapLookupsInProcess =
	        new HashMap<String, EcidClient>();

	/**
	 * Keep track of all our calls
	 */
	static private HashSet<String> m_IncomingCalls = new HashSet<String>();
	/**
	 * Both sets hold call IDs and are emptied only by clearAllCalls; no entry is removed
	 * individually when a call ends.
	 */
	static private HashSet<String> m_contacts = new HashSet<String>();

	/**
	 * Must run before startEcidLookupQuery for the call, because the flags are chosen from this
	 * set at query time; doUpdateContactInfo also changes name and photo only for IDs recorded
	 * here. A null call is ignored.
	 */
	public static void newIncoming(Call call) {
		Log.d(TAG,"newIncoming: "+call);
		if (call != null) {
			Log.d(TAG,"adding to callmap: "+call.getCallId());
			m_IncomingCalls.add(call.getCallId());
		}
	}

	/**
	 * @param callId
	 * @return true if this is an incoming call
	 */
	private static boolean isIncoming(String callId) {
	    return m_IncomingCalls.contains(callId);
	}

	/**
	 * Marks a call as matched in the phonebook, so doUpdateContactInfo never replaces entry.name
	 * for it; the photo path checks only isIncoming, so the photo can still be replaced.
	 */
	public static void addContact(String callId) {
	    Log.d(TAG,"Contact: "+callId);
	    m_contacts.add(callId);
	}

	/**
	 * Determine if this call is in our phonebook
	 *
	 * @param callId
	 * @return
	 */
	private static boolean isContact(String callId) {
	    return m_contacts.contains(callId);
	}

	/**
	 * Shared counter that is pre-incremented for every query, including requeries, and passed as
	 * the AsyncQueryHandler token; onQueryComplete only logs it.
	 */
	private static int m_lookupId                = 0;

	/**
	 * Weak so that a record does not keep its context alive; once it is cleared, requeries, photo
	 * updates and result handling for this record are skipped.
	 */
	private WeakReference<Context> m_ownerCtx    = null;
	private Call                   m_call        = null;
	/**
	 * A HashSet, so a listener added several times for the same call is notified once per update.
	 */
	private HashSet<Listener>      m_listeners   = null;
	public boolean m_bIncomingCall = false;

	/**
	 * Becomes true once a non-empty CNAP name has been sent with a query; startEcidLookupQuery
	 * then keeps the record instead of requerying on later display names.
	 */
	public boolean m_cnapDelivered = false;
	// Information returned from the CID lookup:
	//
	public String     m_phoneNumber;
	/**
	 * Filled from the cursor, or set directly by EcidInCallService; reQuery resends this value as
	 * the name argument.
	 */
	public String     m_cname;
	public String     m_bizName;
	public String     m_firstName;
	public String     m_lastName;
	public String     m_cityName;
	public String     m_stateName;
	public String     m_stateAbbr;
	public String     m_countryName;
	public String     m_urlPicture;
	/**
	 * Decoded again from m_urlPicture on every result; null when the URL is empty, the stream
	 * cannot be opened or the data cannot be decoded.
	 */
	public Bitmap     m_picture           = null;
	public boolean    m_ecidPictureUsed   = false;
	/**
	 * The drawable last placed into a cache entry; canUpdateContactPhoto compares it with
	 * entry.photoDrawable by reference so the same photo is not applied twice. onQueryComplete
	 * resets it to null so a fresh picture is applied.
	 */
	public Drawable	  m_cachedPictureDrawable = null;
	public boolean    m_bSameNetwork      = false;
	public boolean    m_bFriends          = false;
	/**
	 * When true, the lookup picture may replace an entry that already has a contact display photo
	 * URI.
	 */
	public boolean    m_bPreferCidImage   = false;
	/**
	 * The only lookup name that is copied into ContactCacheEntry.name.
	 */
	public String     m_displayName;
	public int        m_nFlags            = 0;
	public boolean    m_isDisplayOneLine = false;
	public boolean    m_isCityIdCurrentlyDisplayed = false;
	public String     m_callerId;
	public String     m_CallId;
	public TextView     m_tvOneLineDisplay = null;

	/**
	 * Created on the record's first query and reused by all its requeries.
	 */
	private EcidLookupQueryHandler ecidLookupHandler = null;

	// Static/shared ContentObserver. Important so as not to register
	// multiple ContentObservers
	private static EcidContentObserver ecidObserver = null;

	/**
	 * Helper to look for a given client in the hashmap
	 *
	 * @param id
	 * @return
	 */
	private static EcidClient getClient(String id) {
	    // Every access to the shared map in the lookup paths locks on the map itself, because the
	    // observer and the service reach it from other callbacks.
	    synchronized(m_mapLookupsInProcess) {
	        return m_mapLookupsInProcess.get(id);
	    }
	}

	/**
	 * Each record's listeners are cleared and its context dropped before the map is emptied, so a
	 * query still in flight reaches onQueryComplete with no context and notifies no one. The empty
	 * map then lets the observer be unregistered.
	 */
	public static void clearAllCalls() {
	    m_IncomingCalls.clear();
	    m_contacts.clear();
        synchronized(m_mapLookupsInProcess) {
            for (EcidClient ecidRec : m_mapLookupsInProcess.values()) {
                if (ecidRec != null) {
                    ecidRec.m_listeners.clear();
                    ecidRec.m_ownerCtx = null; // so we don't reference this
                }
            }

            m_mapLookupsInProcess.clear();
        }
	    unRegisterObserverIfNeeded();
	}

    /**
     * Static method to kick of a ECID lookup
     * Will do two things: if an existing record is in process
     * the listener will be added to the existing listener list,
     * otherwise a new lookup query is started.
     *
     * @param call
     * @param ctx
     * @param entry
     * @param listener
     */
        public static void startEcidLookupQuery(Call call,
            Context ctx,
            ContactCacheEntry entry,
            Listener listener) {
        // Both call and context are needed: the call supplies the map key and the number, and the
        // context supplies the resolver for the query and the observer.
        if ((call == null) || (ctx == null)) {
            if (DBG) Log.d(TAG,"startEcidLookupQuery: abort on null, call="+
                call+", context="+ctx);
            return;
        }

        if (DBG) Log.debugTagged(TAG,"startEcidLookupQuery: call="+call.getCallId()+
            ", contactInfo="+entry+", listener="+listener);

        String phoneNo = call.getNumber();
        if (DBG) Log.debugTagged(TAG,"startEcidLookupQuery: phoneNo="+phoneNo);
        // An empty number creates no record, starts no query and registers no observer.
        if (!TextUtils.isEmpty(phoneNo)) {	
            // >>>> For City ID test
            int test = SystemProperties.getInt("persist.asus.ctid.test", 0);
            String testNumber = SystemProperties.get("persist.asus.ctid.testnumber", "5052770111");
            if ( test == 1 && (call.getState() == com.teltario.asusincallui.call.State.ACTIVE) ) {
                Log.d(TAG, "[TEST] startEcidLookupQuery(): City ID test number " + 
                        testNumber + ", real number " + phoneNo);
                phoneNo = testNumber;
            }
            // <<<< For City ID test

            EcidClient ecidRec = getClient(call.getCallId());

            // An existing record is kept, with the listener added, when a CNAP name was already
            // sent or the call has no display name; otherwise a new display name has appeared, and
            // a new record replaces the old one in the map and inherits its listeners.
            if (ecidRec != null) {
                if (DBG) Log.debugTagged(TAG,"existing record: "+ecidRec);

                // if have received CNAP, don't requery
                if (ecidRec.m_cnapDelivered || TextUtils.isEmpty(call.getDisplayName())) {
                    // Add listener to existing record's list only!
                    // DON'T go on and create a new record!
                    ecidRec.m_listeners.add(listener);
                    return;
                } else {
                    if (DBG) Log.d(TAG,"got new cnapName="+call.getDisplayName()+", requerying..");
                }
            }

            // build flags
            int flags = 0;
            // Incoming calls (those seen by newIncoming) get the incoming and system-provided
            // bits; all other calls are treated as user-provided numbers.
            if (isIncoming(call.getCallId())) {
                if (DBG) Log.d(TAG,"-is incoming");
                flags |= EcidClient.CALLERID_LOOKUP_INCOMING_CALL |
                    EcidClient.CALLERID_LOOKUP_SYSTEM_PROVIDED_CID;
            } else {
                flags |= EcidClient.CALLERID_LOOKUP_USER_PROVIDED_CID;

            }

            // new record needed..
            HashSet<Listener> oldListeners = (ecidRec != null) ? ecidRec.m_listeners : null;
            // A fresh record is built instead of reusing the old one, so none of the old lookup
            // fields or the old handler carry over to the new query.
            ecidRec = new EcidClient();

            ecidRec.m_phoneNumber = phoneNo;

            // Initialize and add listener to list
            ecidRec.m_listeners = (oldListeners != null) ?
                new HashSet<EcidClient.Listener>(oldListeners) : new HashSet<EcidClient.Listener>();
            ecidRec.m_listeners.add(listener);

            ecidRec.m_call = call;
            ecidRec.m_CallId = call.getCallId();
            ecidRec.m_nFlags = flags;
            ecidRec.m_ownerCtx = new WeakReference<Context>(ctx);
	    ecidRec.m_cnapDelivered = false;

            if (DBG) Log.d(TAG,"starting new lookup query");

            // put replaces any earlier record for this call ID, so later lookups by ID return the
            // new record.
            synchronized(m_mapLookupsInProcess) {
                m_mapLookupsInProcess.put(call.getCallId(), ecidRec);
            }

	    String cnam = call.getDisplayName();
            if (DBG) Log.d(TAG,"CNAM="+cnam);
            // An empty display name is sent as a null name argument; a non-empty one marks CNAP as
            // delivered so that the next startEcidLookupQuery call only adds its listener.
            if (TextUtils.isEmpty(cnam)) {
                cnam = null;
            } else {
	        ecidRec.m_cnapDelivered = true;
            }

            // The counter is pre-incremented, so the first query in the process gets token 1.
            ecidRec.executeLookupQuery(++m_lookupId, phoneNo, cnam, flags, ctx);

            // always try to register new obserber, if needed..
            if (ecidObserver == null) {
                if (DBG) Log.d(TAG,"Registering new content observer");
                ecidObserver = new EcidContentObserver();

                ContentResolver cr = ctx.getContentResolver();

                // Only one observer exists for all records; notifyForDescendants is true so child
                // URIs such as .../incalllookup/<number> also reach onChange.
                cr.registerContentObserver(Uri.parse(LOOKUP_URI_STRING),true, ecidObserver);
                observerCr = new WeakReference<ContentResolver>(cr);

            }
        }
    }

    /**
     * The provider gets the phone number as the selection string and [name, flags in decimal] as
     * selection arguments, with no projection or sort order; the result comes back to this
     * record's handler in onQueryComplete. For flags 0x22 with no name, the arguments are [null,
     * "34"].
     */
    private void executeLookupQuery(int lookupId, String phoneNo, String
        cnam, int flags, Context ctx) {

         // Note: lookupId isn't really used, since we are using the
         // ContentObserver anyway

        // create query handler if necessary
        if (ecidLookupHandler == null) {
            // The handler is bound to the resolver of the context passed on the first call; later
            // calls reuse it even when a different context is passed.
            ecidLookupHandler = new EcidLookupQueryHandler(ctx.getContentResolver());
        }

        String [] args = new String[] {
            cnam, flags+""
        };

        ecidLookupHandler.startQuery(lookupId, // not used yet
            null, // cookie
            Uri.parse(LOOKUP_URI_STRING),
            null, // projection
            phoneNo, // selection
            args, // selectionArgs
            null); // sortString
    }

    /**
     * Call this when there is a change in Call state. Will act on any EcidClient
     * objects in progress, and notify their listeners.
     *
     * This method should be called to trigger the listener update when a call
     * is minimized - i.e. call the listener's onUpdate()
     *
     * @param call
     */
    public static void onCallStateChange(Call call) {
        if (DBG) Log.d(TAG,"onCallStateChange: call="+call);

        // Only notifies the listeners of the existing record with the new Call object; no query is
        // made, and a call without a record does nothing.
        if (call != null) {
            EcidClient ecidRec = getClient(call.getCallId());
            if (ecidRec != null) {
		Log.i(TAG,"onCallStateChange number of listeners: "+ecidRec.m_listeners.size());
                Iterator<Listener> itr = ecidRec.m_listeners.iterator();
                while (itr.hasNext()) {
                    Listener item = itr.next();
		    Log.i(TAG,"notifying listener in onCallStateChange:" +item+" for call: "+call.getCallId());
                    item.onUpdate(call);
                }
           }
        }
    }

    /**
     * Unwraps the call ID; a null call leaves the entry unchanged.
     */
    public static void updateContactInfo(Call call, ContactCacheEntry entry) {
        Log.debugTagged(TAG,"updateContactInfo call: "+call+" entry"+entry);
        if (DBG) Log.d(TAG,"--wrapper for updateContactInfo--");
        if (call != null) {
            updateContactInfo(call.getCallId(), entry);
        }
    }

    /**
     * Static method to update a ContactCacheEntry with CID info,
     * if a lookup record exists for the call
     *
     * @param callId
     * @param entry
     */
    public static void updateContactInfo(String callId, ContactCacheEntry entry) {

        if (DBG) Log.debugTagged(TAG,"updateContactInfo: callId="+callId+", ContactCacheEntry="+entry);
        // Null arguments or a call without a lookup record leave the entry unchanged.
        if ((callId != null) && (entry != null)) {

            EcidClient ecidRec = getClient(callId);
            if ((ecidRec != null)){
                ecidRec.doUpdateContactInfo(callId, entry);
            }
        }
    }

    /**
     * Called to update the entry name and photo field with the CID equivalent
     *
     * @param callId
     * @param entry
     */
    public void doUpdateContactInfo(String callId, ContactCacheEntry entry) {
        if (DBG) Log.debugTagged(TAG,"--doUpdateContactInfo: callId="+callId+", ContactCacheEntry="+entry);

        // The name is replaced only for an incoming call that is not a phonebook contact and only
        // when the lookup returned a non-empty display name.
        if (!TextUtils.isEmpty(m_displayName)) {
             if (isIncoming(callId) && !isContact(callId)) {
                 if (DBG) Log.d(TAG,"doUpdateContactInfo: updating entry name to: "+m_displayName);
                 entry.name = m_displayName;
             }
        }

        // The photo is replaced only for incoming calls and only while the owner context is still
        // alive, since building the drawable needs its Resources.
        if (canUpdateContactPhoto(entry)) {
            if (isIncoming(callId)) {
                   if (DBG) Log.d(TAG,"can update photo..");
                   Context context = (m_ownerCtx != null) ? m_ownerCtx.get() : null;
                   if (context != null) {
                       if (DBG) Log.d(TAG,"updating photo..");
                       // A new drawable is built and then remembered, so a repeat call with the
                       // same entry fails canUpdateContactPhoto and skips the work.
                       entry.photoDrawable = new BitmapDrawable(context.getResources(),m_picture);
                       m_cachedPictureDrawable = entry.photoDrawable;
                       m_ecidPictureUsed = true;
                   }
            }
        }
    }

    private static void unRegisterObserverIfNeeded() {
        // Acts only when no lookups remain in the map; in this class it is called from
        // clearAllCalls, after the map has been cleared.
        if (m_mapLookupsInProcess.isEmpty() && (ecidObserver != null) && (observerCr != null)) {
            if (DBG) Log.d(TAG,"Unregistering content observer");
            ContentResolver cr = observerCr.get();
            if (cr != null) {
                cr.unregisterContentObserver(ecidObserver);
            }
            observerCr = null;
            ecidObserver = null;
        }
    }

    /**
     * Class to listen for ECID content changes:
     * --complete lookups
     * --final results
     */
    private static class EcidContentObserver extends ContentObserver {

        public EcidContentObserver() {
            // With a null Handler, onChange runs directly on the thread that delivers the
            // notification instead of being posted to a Looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes to the two-argument form so all handling is in one place.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (DBG) Log.d(TAG,"callback recieved");
            if (DBG) Log.d(TAG,"uri="+uri.toString());

            EcidClient ecidQuery = null;

            // uri is either:
            //   <contentBase>/incalllookup/ID for new lookups
            // or
            //   <contentBase>/incalllookup/phoneNumber for lookup results
            String id = uri.getLastPathSegment();
            Uri notify = Uri.parse(LOOKUP_URI_STRING);
            synchronized(m_mapLookupsInProcess) {
                // For example, a notification on .../incalllookup has last segment "incalllookup"
                // and requeries every record, while .../incalllookup/2125550100 is matched against
                // record numbers.
                if (id.equals(notify.getLastPathSegment())) {
                    // need to notify all running lookups
                    for (EcidClient e : m_mapLookupsInProcess.values()) {
                        ecidQuery = e;
                        reQuery(ecidQuery);
                    }
                } else {
                    for (EcidClient e : m_mapLookupsInProcess.values()) {
                       // Both sides are normalized, so "+1 (212) 555-0100" in a record matches a
                       // notified "2125550100"; the first matching record wins and only it is
                       // requeried.
                       String number = normalizeNumber(e.m_phoneNumber);
                       if (number.equals(normalizeNumber(id))) {
                           ecidQuery = e;
                           break;
                       }
                    }

                    if (ecidQuery == null) {
                        if (DBG) Log.d(TAG,"unable to find call: "+id);
                        return;
                    } else {
                        reQuery(ecidQuery);
                    }
                }
            }
        }

        /**
         * Resends the record's stored number, name and flags; a record whose context is gone is
         * skipped silently.
         */
        private void reQuery(EcidClient ecidQuery) {
            if (ecidQuery != null) {
                Context context = (ecidQuery.m_ownerCtx != null) ?
                    ecidQuery.m_ownerCtx.get() : null;
                if (context != null) {
                    if (DBG) Log.d(TAG,"Redoing lookup on: "+ecidQuery.m_phoneNumber);
                    ecidQuery.executeLookupQuery(++m_lookupId, ecidQuery.m_phoneNumber,
                        ecidQuery.m_cname, ecidQuery.m_nFlags, context);
                }
            }
        }
    }

    /**
     * Listener interface for the EcidClient
     */
    public static interface Listener {
        void onUpdate(Call call);
    }

    /**
     * Opens the URL through the content resolver and decodes it; the result is null for an empty
     * URL, a FileNotFoundException or data that BitmapFactory cannot decode. The stream is closed
     * in the finally block, and other exceptions reach the caller.
     */
    public Bitmap getImage(Context ctx, String strImageUrl) {
        if (DBG) Log.d(TAG,"getImage: uri="+strImageUrl);
        Bitmap pic = null;

        try {
            if (!TextUtils.isEmpty(strImageUrl)) {
                ContentResolver cr = ctx.getContentResolver();

                InputStream is = cr.openInputStream(Uri.parse(strImageUrl));
                try {
                    pic = BitmapFactory.decodeStream(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            if (DBG) Log.d(TAG,"Error closing image stream: "+e.getMessage());
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            if (DBG) Log.d(TAG,"Error getting image from URI: "+strImageUrl);
            e.printStackTrace();
        }

        return pic;
    }

    public boolean canUpdateContactPhoto(ContactCacheEntry entry) {
        if (DBG) Log.d(TAG,"canUpdateContactPhoto: m_picture="+m_picture+
            ", entry.displayPhotoUri="+entry.contactDisplayPhotoUri+
            ", entry.photo="+entry.photoDrawable);

        // All three conditions must hold: a decoded picture exists, the lookup prefers its own
        // image or the entry has no contact photo URI, and the entry does not already show the
        // drawable built last. For example, a contact with a photo URI and m_bPreferCidImage false
        // keeps its photo.
        return (m_picture != null) &&
            (m_bPreferCidImage || (entry.contactDisplayPhotoUri == null)) &&
            ((m_cachedPictureDrawable == null) || (m_cachedPictureDrawable != entry.photoDrawable));
    }

    /**
     * Checks the given call to see if it has valid City ID data
     *
     * @param call
     */
    public static boolean hasCityId(Call call) {
        if (DBG) Log.d(TAG,"hasCityId: call="+call);
        boolean hasCityId = false;
        if (call != null) {
            // True only when a record exists for the call and at least one of its city, state
            // name, state abbreviation or country fields is non-empty.
            EcidClient rec = getClient(call.getCallId());
            if (rec != null) {
                hasCityId  = rec.hasCityOrState();
            }
        }

        return hasCityId;
    }

    private boolean hasCityOrState() {
        return (!TextUtils.isEmpty(m_cityName) ||
                !TextUtils.isEmpty(m_stateName) ||
                !TextUtils.isEmpty(m_stateAbbr) ||
                !TextUtils.isEmpty(m_countryName));
    }

    public static String getCityId(Call call) {
        if (DBG) Log.d(TAG,"getCityId: call="+call);
        String cityId = null;
        if (call != null) {
            EcidClient rec = getClient(call.getCallId());
            if (rec != null) {
                // Null when the call is null, has no record or has no usable location fields.
                cityId = rec.getCityStateString();
            }
        }

        return cityId;
    }

    public static String getCityIdFromCallId(String callId) {
        String cityId = null;
        if (callId != null) {
            EcidClient rec = getClient(callId);
            if (rec != null) {
                cityId = rec.getCityStateString();
            }
        }

        return cityId;
    }

    public static EcidClient getCityIdClientFromCall(Call call) {
        EcidClient rec = null;

        if (call != null) {
            rec = getClient(call.getCallId());
            if (rec == null){
               rec = null;
            }
        }
        return rec;
    }

    public static EcidClient getCityIdClientFromCallId(String callId) {
        EcidClient rec = null;

        if (callId != null) {
            rec = getClient(callId);
            if (rec == null){
               rec = null;
            }
        }
        return rec;
    }

    /**
     * Priority is "City, ST", then the state name, then the country; for example, city
     * "Springfield" with abbreviation "IL" gives "Springfield, IL". A city without an abbreviation
     * is skipped and the state name or country is used instead.
     */
    private String getCityStateString() {
        String cityId = null;
        if (!TextUtils.isEmpty(m_cityName) && !TextUtils.isEmpty(m_stateAbbr)) {
            cityId = m_cityName+ ", " + m_stateAbbr;
        } else if (!TextUtils.isEmpty(m_stateName)) {
            cityId = m_stateName;
        } else if (!TextUtils.isEmpty(m_countryName)) {
            cityId = m_countryName;
        }

        if (DBG) Log.d(TAG,"getCityStateString -> "+cityId);

        return cityId;
    }
    /**
     * Handler class for asynchronous query
     *
     */
    private class EcidLookupQueryHandler extends AsyncQueryHandler {
        public EcidLookupQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (DBG) Log.d(TAG,"onQueryComplete: token="+token+", cookie="+cookie+
                ", cursor="+cursor);

            Context ctx = (m_ownerCtx != null) ? m_ownerCtx.get() : null;

            if (ctx == null) {
                if (DBG) Log.d(TAG,"onQueryComplete: null context..");
            } else if ((cursor != null) && cursor.moveToFirst()) {

                   // Only the first row of the cursor is read; each field is null when its column
                   // value is null.
                   m_callerId = getString(cursor, cursor.getColumnIndex("cid_pNumber"));

                   m_cname        = getString(cursor, cursor.getColumnIndex("cid_pName"));
                   m_bizName      = getString(cursor, cursor.getColumnIndex("cid_pCompany"));
                   m_firstName    = getString(cursor, cursor.getColumnIndex("cid_pFirstName"));
                   m_lastName     = getString(cursor, cursor.getColumnIndex("cid_pLastName"));
                   m_cityName     = getString(cursor, cursor.getColumnIndex("cid_pCityName"));
                   m_stateName    = getString(cursor, cursor.getColumnIndex("cid_pStateName"));
                   m_stateAbbr    = getString(cursor, cursor.getColumnIndex("cid_pStateAbbr"));
                   m_countryName  = getString(cursor, cursor.getColumnIndex("cid_pCountryName"));
                   m_urlPicture   = getString(cursor, cursor.getColumnIndex("cid_pImage"));

                   m_bSameNetwork = getFlag(cursor,cursor.getColumnIndex("cid_bSameNetwork"));
                   m_bFriends = getFlag(cursor, cursor.getColumnIndex("cid_bFriends"));
                   m_bPreferCidImage =
                       getFlag(cursor, cursor.getColumnIndex("cid_bPreferCidImage"));
		   m_displayName = getString(cursor, cursor.getColumnIndex("cid_pDisplayName"));

                  if (DBG) Log.d(TAG,"__Recieved results: ");
                  if (DBG) dbgLogData();


                  // create the image
                   try {
                      // The picture is reloaded and the cached drawable cleared before listeners
                      // run, so a listener that calls updateContactInfo gets the new photo. An
                      // exception from image loading or from any listener is caught and logged, so
                      // the cursor is still closed.
                      m_picture = getImage(ctx,m_urlPicture);
                      m_cachedPictureDrawable = null;
                      if (m_listeners.size() > 0) {
                          Iterator<Listener> itr = m_listeners.iterator();
                          while (itr.hasNext()) {
                              Listener item = itr.next();
                              item.onUpdate(m_call);
                          }
                      }
                   }
                   catch (Exception e) {
                       if (DBG) Log.d(TAG,"unable to update listener"+e.getMessage());
                   }

                cursor.close();
            } else {
                if (DBG) Log.d(TAG,"Got back empty result..");
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

       /***
        * Helper to convert a column to a boolean value.
        *
        * @param c
        * @param col
        * @return
        */
       private boolean getFlag(Cursor c, int col) {
           // The column is parsed as an integer: null or non-numeric text gives false, and any
           // non-zero value such as "1" or "-1" gives true, so "true" as text reads as false.
           int flag = 0;
           if (!c.isNull(col)) {
               try {
                 flag = Integer.parseInt(c.getString(col));
               }
               catch (Exception e) {
                   ;
               }
           }
           return (flag == 0) ? false : true;
       }

       /**
        * Helper to get a string from a given column
        * @param c
        * @param col
        * @return
        */
       private String getString(Cursor c, int col) {
           // Returns null for a SQL NULL value instead of any value the cursor would produce for
           // it.
           String s = null;
           if (!c.isNull(col)) {
               s = c.getString(col);
           }
           return s;
       }
    }

    /**
     * Helper to remove all formatting characters. This will match the
     * incoming "phone number" with the incoming "call id".
     *
     */
    private static String normalizeNumber(String s) {

        // Keeps the network part of the number, strips separators, then drops a leading "+" and
        // then a leading "1"; "+1 (212) 555-0100" becomes "+12125550100" and then "2125550100".
        // Null or empty input is returned as it is, and on an exception the partly processed value
        // is returned.
        try {
          if (!TextUtils.isEmpty(s)) {
              // remove all the separators
              s = PhoneNumberUtils.extractNetworkPortion(s);
              s = PhoneNumberUtils.stripSeparators(s);

              // special case for "+1"
              if (s.startsWith("+")) {
                   s = s.substring(1);
              }

              if (s.startsWith("1")) {
                  s = s.substring(1);
              }

            }
        } catch (Exception e) {
           Log.debugTagged(TAG,"failed to normalized - "+s +" :" +e.getMessage());
        }
        return s;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Calls getCityStateString, so with DBG set, each toString also writes that method's log
        // line.
        sb.append("Ecid Record for: "+m_phoneNumber+"{")
          .append("name:"+m_displayName)
          .append(", cityid:"+getCityStateString())
          .append(", picture:"+m_urlPicture)
          .append("}")
          ;
        return sb.toString();
    }

    /**
     * Writes every lookup field to the log; onQueryComplete calls it only when DBG is set.
     */
    private void dbgLogData() {

        Log.debugTagged(TAG,"m_phoneNumber: "+m_phoneNumber);
        Log.d(TAG,"m_cname:       "+m_cname);
        Log.d(TAG,"m_bizName:     "+m_bizName);
        Log.d(TAG,"m_firstName:   "+m_firstName);
        Log.d(TAG,"m_lastName:    "+m_lastName);
        Log.d(TAG,"m_cityName:    "+m_cityName);
        Log.d(TAG,"m_stateName:   "+m_stateName);
        Log.d(TAG,"m_stateAbbr:   "+m_stateAbbr);
        Log.d(TAG,"m_countryName: "+m_countryName);
        Log.d(TAG,"m_urlPicture:  "+m_urlPicture);
        Log.d(TAG,"m_bSameNetwork:"+m_bSameNetwork);
        Log.d(TAG,"m_bFriends:    "+m_bFriends);
        Log.d(TAG,"m_bPreferCidImage:"+m_bPreferCidImage);
	Log.d(TAG,"m_displayName: "+m_displayName);
     }

    /**
     * Logs each pending record with its call ID key, followed by its full field dump.
     */
    private static void dbgDumpPending() {
        Set<String> keys = m_mapLookupsInProcess.keySet();
        for (String key : keys) {
            EcidClient thisObj = m_mapLookupsInProcess.get(key);
            Log.d(TAG,"key: "+key+" obj "+thisObj);
            thisObj.dbgLogData();
        }
    }

    private static void dbgDumpIncoming() {
        for (String id : m_IncomingCalls) {
            Log.d(TAG,"Incoming call: "+id);
        }
    }
    /**
      * Slimmed down version of InCallService, just extracts the relevant
      * info for our ECID Dialer integration
      */
      public static class EcidInCallService extends Service {
          @Override
          public int onStartCommand(Intent intent, int flags, int startId) {
              if (DBG) Log.d(TAG,"EcidInCallService.onStartCommand");

              // The call ID arrives as an int and is converted to its decimal string to match the
              // map key; the number extra is only logged. A missing ID (-1) or an empty CNAP name
              // does nothing.
              int callid = intent.getIntExtra("callid",-1);
              String number = intent.getStringExtra("number");
              String cnapName = intent.getStringExtra("cnapname");

              if (DBG) Log.d(TAG,"cnam update: id="+callid+", number="+number+", cnapname"+cnapName);
              if ((callid != -1) && !TextUtils.isEmpty(cnapName)) {
                  EcidClient ec;

                  synchronized(m_mapLookupsInProcess) {
                      ec = m_mapLookupsInProcess.get(String.valueOf(callid));
                  }

                  if (ec != null) {
                     if (DBG) Log.d(TAG,"found entry: "+ec);

                     Context context = (ec.m_ownerCtx != null) ? ec.m_ownerCtx.get() : null;

                     if (context != null) {
                         // The pushed name replaces m_cname and marks CNAP as delivered, then the
                         // record is queried again with its stored number and flags.
                         ec.m_cname = cnapName;
                         ec.m_cnapDelivered = true;
                         ec.executeLookupQuery(++m_lookupId, ec.m_phoneNumber, ec.m_cname, ec.m_nFlags, context);
                     }

                  }
              }

              // START_NOT_STICKY: the system does not recreate the service after it is killed, so
              // a pending CNAP update can be lost.
              return START_NOT_STICKY;
          }

          @Override
          public IBinder onBind(Intent intent) {
              // Returning null means the service cannot be bound; it is used only through
              // startService intents.
              return null;
          }
      }
}
