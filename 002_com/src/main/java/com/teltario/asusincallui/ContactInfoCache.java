package com.teltario.asusincallui;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.teltario.asusincallui.async.AsusAsyncLoadLocationTask;
import com.teltario.asusincallui.async.AsusAsyncQueryCallerIdContactsTask;
import com.teltario.asusincallui.async.AsusAsyncQueryCallerIdPhotosTask;
import com.teltario.asusincallui.async.AsusAsyncQueryContactsTask;
import com.teltario.asusincallui.callguard.CallGuardManager;
import com.teltario.asusincallui.util.PhoneNumberHelper;
import com.teltario.asusincallui.widget.BirthdayInfoAsyncQuery;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Looks up who is on each call and keeps the result per call id. A lookup runs off the main
 * thread in the async tasks: the contacts provider's phone lookup (default directory, then the
 * other directories), then the caller ID provider; after it the location, the photos and the
 * birthday are filled in. A caller that none of them knows is asked of the call-guard app, whose
 * answer CallGuardManager writes into the entry. Callbacks arrive on the main thread.
 */
public class ContactInfoCache implements CallGuardManager.CallGuardInfoUpdateListener {

    /**
     * Both methods have an empty default, so a callback overrides only what it needs.
     */
    public interface ContactInfoCacheCallback {
        /** The entry's texts (name, number, label, location...) are known or have changed. */
        default void onContactInfoComplete(String callId, ContactCacheEntry entry) {}

        /** The entry's photos have been loaded. */
        default void onImageLoadComplete(String callId, ContactCacheEntry entry) {}
    }

    /**
     * What is known about the other party of one call. Fields stay at their defaults until the
     * lookup that fills them has finished.
     */
    public static class ContactCacheEntry {
        public String name;
        public String number;
        /** The phone type label of the number, e.g. "Mobile". */
        public String label;
        public String secondaryName;
        public String location;
        public String countryIso;
        /** The number as dialed, before formatting. */
        public String alternateNumber;
        /** False when the name is not to be shown, e.g. for an emergency number. */
        public boolean showName = true;
        /** The photo for notifications. */
        public Icon photo;
        /** The photo for the call card: the contact's photo, or else its thumbnail. */
        public Drawable photoDrawable;
        /** The contact's additional (super-primary) photo, shown full size. */
        public Drawable additionalPhoto;
        public Uri contactUri;
        public Uri contactDisplayPhotoUri;
        public Uri lookupUri;
        /** The photo is only a thumbnail of the contact's photo. */
        public boolean isBadge;
        public boolean isContact;
        public boolean isWorkContact;
        /** The name comes from the caller ID provider (a business or tagged number). */
        public boolean isYellowPageInfo;
        public long contactId;
        public boolean isEmergencyNumber;
        public boolean isVoicemailNumber;
        public int minBirthday;

        @Override
        public String toString() {
            return "ContactCacheEntry{name=" + Log.pii(name)
                    + ", number=" + Log.pii(number)
                    + ", label=" + label
                    + ", location=" + Log.pii(location)
                    + ", isContact=" + isContact
                    + ", contactId=" + contactId
                    + ", isYellowPageInfo=" + isYellowPageInfo
                    + ", lookupUri=" + lookupUri
                    + ", photo=" + photoDrawable
                    + ", additionalPhoto=" + additionalPhoto
                    + ", minBirthday=" + minBirthday
                    + "}";
        }
    }

    private static ContactInfoCache instance;

    private final Context context;
    /** Read from the photo task's worker thread too. */
    private final Map<String, ContactCacheEntry> infoMap = new ConcurrentHashMap<>();
    /** Call ids whose lookup is running. */
    private final Set<String> pendingLookups = new CopyOnWriteArraySet<>();
    private final Set<ContactInfoCacheCallback> callbacks = new CopyOnWriteArraySet<>();
    /** The call guard lookups whose answers this cache passes on; a new one comes with each setUp. */
    private CallGuardManager callGuardManager;

    private ContactInfoCache(Context context) {
        this.context = context;
    }

    public static synchronized ContactInfoCache getInstance(Context context) {
        if (instance == null) {
            instance = new ContactInfoCache(context.getApplicationContext());
        }
        return instance;
    }

    public void addContactInfoListener(ContactInfoCacheCallback callback) {
        callbacks.add(callback);
    }

    public void removeContactInfoListener(ContactInfoCacheCallback callback) {
        callbacks.remove(callback);
    }

    /** The entry of the call, or null while its lookup has not finished. */
    public ContactCacheEntry getInfo(String callId) {
        return callId == null ? null : infoMap.get(callId);
    }

    /** The photo shown for a caller without one. */
    public Drawable getDefaultContactPhotoDrawable() {
        return context.getDrawable(R.drawable.asus_photo_default);
    }

    public void clearCache() {
        infoMap.clear();
        pendingLookups.clear();
    }

    /**
     * Starts the lookup of the call's caller unless its entry exists, a lookup is running or the
     * call has not reported its number yet. The callbacks hear of the result.
     */
    public void requestContactInfo(Call call) {
        final String callId = call.getCallId();
        if (!call.hasBeenInitialized() || infoMap.containsKey(callId)
                || !pendingLookups.add(callId)) {
            return;
        }
        final String number = call.getNumber();
        Log.verbose(this, "requestContactInfo: callId=" + callId + ", number=" + Log.pii(number));

        if (TextUtils.isEmpty(number)
                || call.getCallerPresentation() != TelecomManager.PRESENTATION_ALLOWED) {
            onCallerInfoFound(call, null);
            return;
        }

        AsusAsyncQueryContactsTask.startQuery(context, number, true,
                (callerInfo, queryDefaultDirectory) -> {
                    if (callerInfo != null) {
                        onCallerInfoFound(call, callerInfo);
                    } else {
                        queryOtherDirectories(call, number);
                    }
                }, callId, call.getAccountType(), 0);
    }

    private void queryOtherDirectories(Call call, String number) {
        AsusAsyncQueryContactsTask.startQuery(context, number, false,
                (callerInfo, queryDefaultDirectory) -> {
                    if (callerInfo != null) {
                        onCallerInfoFound(call, callerInfo);
                    } else {
                        queryCallerId(call, number);
                    }
                }, call.getCallId(), call.getAccountType(), 0);
    }

    private void queryCallerId(Call call, String number) {
        if (!AsusAsyncQueryCallerIdContactsTask.isPackageInstalled(context.getPackageManager())) {
            onCallerInfoFound(call, null);
            return;
        }
        AsusAsyncQueryCallerIdContactsTask.startCallerIdQuery(context, call.getCallId(), number,
                callerInfo -> onCallerInfoFound(call, callerInfo));
    }

    /**
     * Builds the entry, tells the callbacks, and starts the lookups that complete it.
     */
    private void onCallerInfoFound(Call call, CallerInfo callerInfo) {
        final String callId = call.getCallId();
        if (!pendingLookups.remove(callId)) {
            // The cache was cleared while the lookup ran.
            return;
        }
        final ContactCacheEntry entry = buildEntry(call, callerInfo);
        Log.verbose(this, "onCallerInfoFound: callId=" + callId + ", " + entry);
        infoMap.put(callId, entry);
        notifyInfoComplete(callId, entry);

        final String number = call.getNumber();
        if (!TextUtils.isEmpty(number) && !entry.isEmergencyNumber) {
            AsusAsyncLoadLocationTask.loadLocation(context, callId, number, (id, location) -> {
                if (entry.location == null && !TextUtils.isEmpty(location)) {
                    entry.location = location;
                    notifyInfoComplete(id, entry);
                }
            });
        }

        if (callerInfo == null) {
            queryCallGuard(call, entry);
            return;
        }

        final ContactsAsyncHelper.OnImageLoadCompleteListener imageListener =
                (thumbnail, photo, additionalPhoto, id) -> onImageLoaded(entry, thumbnail, photo,
                        additionalPhoto, id);
        if (callerInfo.isYellowPageInfo) {
            if (callerInfo.photoUri != null) {
                AsusAsyncQueryCallerIdPhotosTask.startPhotoQuery(context, callerInfo.photoUri,
                        imageListener, callId);
            }
        } else if (callerInfo.photoUri != null || callerInfo.photoThumbnailUri != null
                || entry.contactId != 0) {
            ContactsAsyncHelper.startImageLoad(context, callerInfo.photoThumbnailUri,
                    callerInfo.photoUri, imageListener, callId);
        }

        if (entry.isContact) {
            BirthdayInfoAsyncQuery.startRowContactQuery(0, entry, context, entry.contactId,
                    (token, cookie, birthdayEntry) -> notifyInfoComplete(callId, birthdayEntry));
        }
    }

    private ContactCacheEntry buildEntry(Call call, CallerInfo callerInfo) {
        final ContactCacheEntry entry = new ContactCacheEntry();
        final String number = call.getNumber();
        entry.alternateNumber = number;
        entry.isEmergencyNumber = call.isEmergency();
        entry.isVoicemailNumber = call.isVoicemailCall();
        entry.showName = !entry.isEmergencyNumber;
        entry.countryIso = PhoneNumberHelper.getCurrentCountryIso(context, Locale.getDefault());

        if (callerInfo == null) {
            entry.number = TextUtils.isEmpty(number) ? number
                    : PhoneNumberHelper.formatNumber(context, number);
            // A caller that shows no number is named by the number's presentation.
            final int presentation = call.getCallerPresentation();
            if (!call.isConference() && (TextUtils.isEmpty(number)
                    || presentation != TelecomManager.PRESENTATION_ALLOWED)) {
                entry.name = context.getString(presentation == TelecomManager.PRESENTATION_RESTRICTED
                        ? R.string.asus_incallui_hidden_caller_number : R.string.unknown);
            }
            return entry;
        }

        entry.name = callerInfo.name;
        entry.number = callerInfo.phoneNumber;
        entry.location = callerInfo.location;
        entry.label = callerInfo.tagName;
        entry.isYellowPageInfo = callerInfo.isYellowPageInfo;
        entry.isWorkContact = callerInfo.isEnterpriseContact;
        entry.contactId = callerInfo.contactIdOrZero;
        entry.isContact = callerInfo.contactIdOrZero != 0;
        entry.contactDisplayPhotoUri = callerInfo.photoUri;
        entry.isBadge = callerInfo.photoUri == null && callerInfo.photoThumbnailUri != null;
        if (entry.isContact) {
            entry.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    callerInfo.contactIdOrZero);
            if (callerInfo.lookupKey != null) {
                entry.lookupUri = ContactsContract.Contacts.getLookupUri(
                        callerInfo.contactIdOrZero, callerInfo.lookupKey);
            }
        }
        return entry;
    }

    /**
     * Asks the call-guard app about a number that no lookup knew, unless the call shows none or is
     * an emergency or voicemail call.
     */
    private void queryCallGuard(Call call, ContactCacheEntry entry) {
        final CallGuardManager manager = InCallPresenter.getInstance().getCallGuardManager();
        if (manager == null || TextUtils.isEmpty(call.getNumber()) || entry.isEmergencyNumber
                || entry.isVoicemailNumber
                || call.getCallerPresentation() != TelecomManager.PRESENTATION_ALLOWED) {
            return;
        }
        if (manager != callGuardManager) {
            callGuardManager = manager;
            manager.addCallGuardInfoUpdateListener(this);
        }
        manager.queryCallGuard(call.getCallId());
    }

    /** The call-guard answer has changed an entry's name, location and photo. */
    @Override
    public void onInfoUpdated() {
        for (Map.Entry<String, ContactCacheEntry> info : infoMap.entrySet()) {
            notifyInfoComplete(info.getKey(), info.getValue());
            for (ContactInfoCacheCallback callback : callbacks) {
                callback.onImageLoadComplete(info.getKey(), info.getValue());
            }
        }
    }

    /** The searching status is shown by those who listen to CallGuardManager themselves. */
    @Override
    public void onSearchingStatusChanged(boolean isSearching) {
    }

    private void onImageLoaded(ContactCacheEntry entry, Drawable thumbnail, Drawable photo,
            Drawable additionalPhoto, String callId) {
        entry.photoDrawable = photo != null ? photo : thumbnail;
        entry.additionalPhoto = additionalPhoto;
        if (entry.photoDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) entry.photoDrawable).getBitmap();
            if (bitmap != null) {
                entry.photo = Icon.createWithBitmap(bitmap);
            }
        }
        if (infoMap.get(callId) != entry) {
            return;
        }
        for (ContactInfoCacheCallback callback : callbacks) {
            callback.onImageLoadComplete(callId, entry);
        }
    }

    private void notifyInfoComplete(String callId, ContactCacheEntry entry) {
        if (infoMap.get(callId) != entry) {
            return;
        }
        for (ContactInfoCacheCallback callback : callbacks) {
            callback.onContactInfoComplete(callId, entry);
        }
    }
}
