/*
 * Serves a connected wearable over the Wearable data layer by reacting to data items written at
 * request paths. For call-log requests it reads the phone's call log, optionally narrowed to
 * members of contact groups titled "VIP". It turns each row into a DataMap with a 96x96 round WebP
 * thumbnail, collapses consecutive repeats of a number, and writes the lists back as a data item
 * at a matching reply path. It also places a call for a number the wearable sends and opens a
 * permission screen on request. When runtime permissions are missing it writes an error item
 * instead. Each reply connects its own GoogleApiClient synchronously, and a nested callback
 * disconnects it once the put completes.
 */
package com.teltario.asusincallui.wearable;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.RequestPermissionActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The platform delivers data-layer events to onDataChanged; every other method here is a helper
 * reached from it.
 */
public class DataLayerListenerService extends WearableListenerService {

    /**
     * Package-private so the static nested callbacks can tag their logs with the same name.
     */
    static final String logTag = DataLayerListenerService.class.getSimpleName();
    /**
     * Request path for a first page of both lists, answered at DATA_PATH_SET_CALL_LOG. Paths are
     * matched exactly with contentEquals, so the text must be identical on both sides.
     */
    private static final String DATA_PATH_GET_CALL_LOG = "/get_call_log";
    /**
     * Asks for the ordinary call log alone with a new count; answered at
     * DATA_PATH_SET_MORE_CALL_LOG.
     */
    private static final String DATA_PATH_GET_MORE_CALL_LOG = "/get_more_call_log";
    /**
     * VIP-only counterpart, answered at DATA_PATH_SET_MORE_VIP_CALL_LOG.
     */
    private static final String DATA_PATH_GET_MORE_VIP_CALL_LOG = "/get_more_vip_call_log";
    /**
     * Incoming item carrying "number" and "last_nine_digit_imsi"; it starts a call and writes no
     * reply item.
     */
    private static final String DATA_PATH_MAKE_CALL = "/make_call";
    /**
     * Outgoing path for the item written by putNoPermissionError2; the string is used exactly as
     * written.
     */
    private static final String DATA_PATH_NO_PERMISSION_ERROR = "/no_pemission_error";
    /**
     * Incoming path that opens RequestPermissionActivity on the phone with the permission names
     * taken from the item.
     */
    private static final String DATA_PATH_REQUEST_PERMISSION = "/request_permission";
    /**
     * Outgoing reply paths; each reply echoes the request time and the counts it answers.
     */
    private static final String DATA_PATH_SET_CALL_LOG = "/set_call_log";
    private static final String DATA_PATH_SET_MORE_CALL_LOG = "/set_more_call_log";
    private static final String DATA_PATH_SET_MORE_VIP_CALL_LOG = "/set_more_vip_call_log";
    /**
     * Filled lazily by getPhoneAccountHandleById on first use and null until then.
     */
    private TelecomManager telecomManager;
    /**
     * Returns up to maxCallCount call-log rows, newest first, as DataMaps built by queryCallLog.
     * The limit rides inside the sort-order string, so a count of 20 yields "date desc limit 20".
     */
    private ArrayList getCallLog2(ContentResolver contentResolver, Resources resources, int maxCallCount) {
        // Rows whose number presentation is anything other than PRESENTATION_ALLOWED are left out.
        String selection = CallLog.Calls.NUMBER_PRESENTATION + "=?";
        String selectionArgs[] = { String.valueOf(CallLog.Calls.PRESENTATION_ALLOWED) };
        String sortOrder = "date desc limit " + String.valueOf(maxCallCount);
        return queryCallLog(contentResolver, selection, selectionArgs, sortOrder);
    }
    /**
     * Builds the VIP list with three queries. It collects the ids of every contact group titled
     * exactly "VIP", then the contact ids of those groups' members, then the call-log rows whose
     * "block" column holds one of those contact ids. When either id set is empty it returns an
     * empty list, never null, so callers can always dedup it and read its size.
     */
    private ArrayList getVipCallLog2(ContentResolver contentResolver, Resources resources, int maxCallCount) {
        // Get the ids of the contact group "VIP".
        HashSet groupIdsWithQuoteSet = new HashSet();
        {
            String projection[] = { ContactsContract.Groups._ID };
            String selection = ContactsContract.Groups.TITLE + "=?";
            String selectionArgs[] = { "VIP" };
            // Every group carrying that title is collected, not only the first.
            Cursor cursor =
                    contentResolver.query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                Log.d(logTag, "getVipCallLog(), groupCursor != null");
                // Positions before the first row so the moveToNext loop starts at row 0.
                cursor.moveToPosition(-1);
                Log.d(logTag, "getVipCallLog(), ===== Begin of reading groupCursor =====");
                while (cursor.moveToNext()) {
                    int cursorPosition = cursor.getPosition();
                    Log.d(logTag, "getVipCallLog(), <<<<< " + cursorPosition);
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    Log.d(logTag, "getVipCallLog(), id == " + id);
                    // Ids are wrapped in single quotes so the set's text can be spliced straight
                    // into a SQL IN list; the HashSet also drops repeated ids.
                    String quotedGroupId = "'" + String.valueOf(id) + "'";
                    groupIdsWithQuoteSet.add(quotedGroupId);
                    Log.d(logTag, "getVipCallLog(), " + cursorPosition + " >>>>>");
                }
                Log.d(logTag, "getVipCallLog(), ===== End of reading groupCursor =====");
                cursor.close();
            }
        }
        ArrayList arr = null;
        // An empty IN () list is never built: each later query runs only when the set before it
        // holds at least one id.
        if (0 < groupIdsWithQuoteSet.size()) {
            // Get all ids of VIP contacts.
            HashSet idsWithQuoteSet = new HashSet();
            {
                // The contact ids of a group's members are stored in the data table
                // with mimetype 'vnd.android.cursor.item/group_membership'.
                String projection[] = { ContactsContract.Data.CONTACT_ID };
                StringBuilder strBuilder = new StringBuilder();
                // HashSet.toString renders as "[a, b]". With group ids 3 and 7 this gives "['3',
                // '7']", and after the brackets are cut it gives "'3', '7'". Element order follows
                // the hash set, which does not matter inside IN.
                String groupIdsWithQuote = groupIdsWithQuoteSet.toString();
                // Remove '[' and ']'.
                groupIdsWithQuote = groupIdsWithQuote.substring(1, groupIdsWithQuote.length() - 1);
                // The resulting selection is "mimetype=? AND data1 IN ('3', '7')". Only the
                // mimetype is bound as an argument, while the ids are literal text.
                // Group-membership data rows keep the group id in DATA1.
                String selectionArgs1 =
                        strBuilder.append(ContactsContract.Data.MIMETYPE)
                                .append("=?")
                                .append(" AND ")
                                .append(ContactsContract.Data.DATA1)
                                .append(" IN ")
                                .append("(")
                                .append(groupIdsWithQuote)
                                .append(")").toString();
                // Binds the group-membership item type to the single "?" in the selection.
                String selectionArgs2[] = { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };
                Cursor cursor =
                        contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selectionArgs1, selectionArgs2, null);
                if (cursor != null) {
                    Log.d(logTag, "getVipCallLog(), dataCursor != null");
                    cursor.moveToPosition(-1);
                    Log.d(logTag, "getVipCallLog(), ===== Begin of reading dataCursor =====");
                    while (cursor.moveToNext()) {
                        int cursorPosition = cursor.getPosition();
                        Log.d(logTag, "getVipCallLog(), <<<<< " + cursorPosition);
                        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        Log.d(logTag, "getVipCallLog(), contactId == " + contactId);
                        // Quoted for the IN list like the group ids. A contact in two VIP groups
                        // appears once because the set removes duplicates.
                        String quotedContactId = "'" + String.valueOf(contactId) + "'";
                        idsWithQuoteSet.add(quotedContactId);
                        Log.d(logTag, "getVipCallLog(), " + cursorPosition + " >>>>>");
                    }
                    Log.d(logTag, "getVipCallLog(), ===== End of reading dataCursor =====");
                    cursor.close();
                }
            }
            // With no VIP members the call log is not queried and an empty list is returned.
            if (0 < idsWithQuoteSet.size()) {
                StringBuilder strBuilder = new StringBuilder();
                // Filter call log with these ids. Get newer VIP call log at the begin of cursor.
                String selection =
                        strBuilder.append(CallLog.Calls.NUMBER_PRESENTATION)
                                .append("=? AND ")
                                .append("block")
                                .append(" IN ")
                                .append("(")
                                .append(idsWithQuoteSet.toString().substring(1, idsWithQuoteSet.toString().length() - 1))
                                .append(")").toString();
                String selectionArgs[] = { String.valueOf(CallLog.Calls.PRESENTATION_ALLOWED) };
                // Same newest-first ordering and limit as getCallLog2, so the VIP page is also
                // capped by the requested count.
                String sortOrder = "date desc limit " + String.valueOf(maxCallCount);
                arr = queryCallLog(contentResolver, selection, selectionArgs, sortOrder);
            } else {
                Log.d(logTag, "getVipCallLog(), quotedContactIdSet.size() <= 0");
                // An empty list rather than null keeps dedupCallLog and the size check in
                // onDataChanged working.
                arr = new ArrayList();
            }

        } else {
            Log.d(logTag, "getVipCallLog(), quotedGroupIdSet.size() <= 0");
            // Put empty ArrayList in the map.
            arr = new ArrayList();
        }
        return arr;
    }

    /**
     * Runs one call-log query and converts each row, in cursor order, into a DataMap. Each map
     * holds a round contact thumbnail asset, name, formatted number, call type, short date and
     * time, raw number and phone account id. Name and formatted number fall back to a contact
     * lookup and manual formatting when the cached columns are null. A null cursor gives an empty
     * list.
     */
    private ArrayList queryCallLog(ContentResolver contentResolver, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList arr = new ArrayList();
        // Only these columns are read below; a column outside this projection would make
        // getColumnIndex return -1.
        String projection[] =
                { CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_FORMATTED_NUMBER, CallLog.Calls.NUMBER, CallLog.Calls.COUNTRY_ISO,
                        CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.CACHED_LOOKUP_URI };
        Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            Log.d(logTag, "getCallLog(), cursor != null");
            cursor.moveToPosition(-1);
            Log.d(logTag, "getCallLog(), ===== Begin of reading call log cursor =====");
            while (cursor.moveToNext()) {
                int cursorPosition = cursor.getPosition();
                Log.d(logTag, "getCallLog(), <<<<< " + cursorPosition);
                // Get thumbnail.
                Uri uri = null;
                Asset roundedThumbnailAsset = null;
                // The cached lookup URI locates the contact photo and, when the cached name is
                // missing, the contact's display name.
                String lookupUri = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI));
                Log.d(logTag, "getCallLog(), look_up_uri == " + lookupUri);
                if (null != lookupUri) {
                    uri = Uri.parse(lookupUri);
                    // get the thumbnail
                    Bitmap thumbnail = getThumbnail2(contentResolver, uri);
                    if (thumbnail != null) {
                        Log.d(logTag, "getCallLog(), thumbnail != null");
                        Bitmap squareThumbnail = thumbnail;
                        int thumbnailWidth = thumbnail.getWidth();
                        int thumbnailHeight = thumbnail.getHeight();
                        // A photo that is not exactly 96x96 is center-cropped to a square and
                        // scaled into a new 96x96 bitmap. An exact 96x96 photo is used as it is.
                        if (96 != thumbnailWidth || 96 != thumbnailHeight) {
                            // create a square bitmap
                            squareThumbnail =
                                    Bitmap.createBitmap(96, 96,
                                            Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(squareThumbnail);
                            Rect rect =
                                    new Rect(0, 0, 96, 96);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            Rect srcRect;
                            // square the thumbnail
                            if (thumbnailWidth > thumbnailHeight) {
                                int diff = thumbnailWidth - thumbnailHeight;
                                srcRect = new Rect(diff / 2, 0, thumbnailWidth - diff / 2, thumbnailHeight);
                            } else {
                                int diff = thumbnailHeight - thumbnailWidth;
                                srcRect = new Rect(0, diff / 2, thumbnailWidth, thumbnailHeight - diff / 2);
                            }
                            // Scales the cropped source into the 96x96 target rect with
                            // anti-aliasing.
                            canvas.drawBitmap(thumbnail, srcRect, rect, paint);
                        }
                        // round the square thumbnail.
                        int width = squareThumbnail.getWidth();
                        int height = squareThumbnail.getHeight();
                        Bitmap roundedThumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(roundedThumbnail);
                        int radius = width / 2;
                        int radiusY = height / 2;
                        // The shader paints the square photo into whatever shape is drawn; CLAMP
                        // only matters outside the bitmap, which the drawn rect never reaches.
                        BitmapShader shader =
                                new BitmapShader(squareThumbnail, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setShader(shader);
                        canvas.drawRoundRect(0f, 0f, width, height, radius, radiusY, paint);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // WEBP keeps the transparent corners. The bytes are sent as an Asset under
                        // "rounded_thumbnail_asset", which holds null when no photo was found.
                        roundedThumbnail.compress(Bitmap.CompressFormat.WEBP, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        roundedThumbnailAsset = Asset.createFromBytes(byteArray);
                    }
                }
                Log.d(logTag, "getCallLog(), (roundedThumbnailAsset == null) == " + (roundedThumbnailAsset == null));
                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                Log.d(logTag, "getCallLog(), name == " + Log.pii(name));
                // The contact is queried only when the cached name is null and a lookup URI
                // exists. A missing cursor or an empty result leaves name null, and the map then
                // carries a null "name".
                if (null == name && null != uri) {
                    // Try to get the name from the contact.
                    String projection1[] = { ContactsContract.PhoneLookup.DISPLAY_NAME };
                    Cursor contactsCursor =
                            contentResolver.query(uri, projection1, null, null, null);
                    if (contactsCursor != null) {
                        if (contactsCursor.moveToFirst()) {
                            name =
                                    contactsCursor.getString(contactsCursor
                                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        } else {
                            name = null;
                        }
                        contactsCursor.close();
                    } else {
                        name = null;
                    }
                }
                Log.d(logTag, "getCallLog(), name == " + Log.pii(name));
                String formattedNumber =
                        cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_FORMATTED_NUMBER));
                Log.d(logTag, "getCallLog(), formattedNumber == " + Log.pii(formattedNumber));
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                Log.d(logTag, "getCallLog(), number == " + Log.pii(number));
                // If the formatted number is empty, try to format it manually.
                if (null == formattedNumber) {
                    String countryIso = cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO));
                    Log.d(logTag, "getCallLog(), countryIso == " + countryIso);
                    if (TextUtils.isEmpty(countryIso)) {
                        countryIso = Locale.getDefault().getCountry();
                    }
                    Log.d(logTag, "getCallLog(), countryIso == " + countryIso);
                    formattedNumber = PhoneNumberUtils.formatNumber(number, countryIso);
                }
                Log.d(logTag, "getCallLog(), formattedNumber == " + Log.pii(formattedNumber));
                // The raw call-type integer from the call log, passed on unchanged under "type".
                int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                Log.d(logTag, "getCallLog(), type == " + type);
                long timeInMillis = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                // Both strings use the default time zone and drop the year. A call on 5 March at
                // 14:07 becomes "3/5" and "14:07".
                Date date = new Date(timeInMillis);
                SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");
                String formattedDate = dateFormat.format(date);
                Log.d(logTag, "getCallLog(), formattedDate == " + formattedDate);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                String formattedTime = timeFormat.format(date);
                Log.d(logTag, "getCallLog(), formattedTime == " + formattedTime);
                // The phone account id is sent under "last_nine_digit_imsi". A DATA_PATH_MAKE_CALL
                // item brings it back under the same key, and getPhoneAccountHandleById matches it
                // against PhoneAccountHandle.getId().
                String subId = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

                // These keys form the per-entry format sent to the wearable; dedupCallLog later
                // adds "duplicate_count".
                DataMap map = new DataMap();
                map.putAsset("rounded_thumbnail_asset", roundedThumbnailAsset);
                map.putString("name", name);
                map.putString("formatted_number", formattedNumber);
                map.putInt("type", type);
                map.putString("formatted_date", formattedDate);
                map.putString("formatted_time", formattedTime);
                map.putString("number", number);
                map.putString("last_nine_digit_imsi", subId);
                arr.add(map);
                Log.d(logTag, "getCallLog(), " + cursorPosition + " >>>>>");
            }
            Log.d(logTag, "getCallLog(), ===== End of reading call log cursor =====");
            cursor.close();
        }
        return arr;
    }

    /**
     * Collapses each run of consecutive entries whose formatted numbers PhoneNumberUtils.compare
     * treats as equal into the run's first entry. The run length goes into "duplicate_count". Only
     * neighbours are compared, so numbers A, A, B, A give three entries with counts 2, 1, 1.
     * Output maps are copies, so the input maps are left unchanged, and the output is never longer
     * than the input.
     */
    private ArrayList dedupCallLog(ArrayList arrayList) {
        ArrayList dedupedArrayList = new ArrayList();
        for (Object object : arrayList) {
            DataMap map = (DataMap) object;
            String formattedNumber = map.getString("formatted_number");
            // Set when this entry was folded into the previous output entry.
            boolean boo = false;
            // An entry with a null formatted number is never merged. The entry after it is not
            // merged either, because the last kept entry's number is null.
            if (null != formattedNumber) {
                int size = dedupedArrayList.size();
                if (0 < size) {
                    // Compares only with the most recently kept entry, which is the first of the
                    // current run. Since the list is newest first, the kept fields belong to the
                    // newest call of the run.
                    DataMap mapInDeduped = (DataMap) dedupedArrayList.get(size - 1);
                    String formattedNumberInDeduped =
                            mapInDeduped.getString("formatted_number");
                    if (null != formattedNumberInDeduped
                            && PhoneNumberUtils
                                    .compare(DataLayerListenerService.this, formattedNumber, formattedNumberInDeduped)) {
                        boo = true;
                        int duplicateCount =
                                mapInDeduped.getInt("duplicate_count", 0);
                        ++duplicateCount;
                        // Written back into the kept copy, so a run of three calls ends with
                        // duplicate_count 3.
                        mapInDeduped.putInt("duplicate_count", duplicateCount);
                    }
                }
            }
            if (!boo) {
                // Copying leaves the source map untouched and gives the counter its own map to
                // grow in.
                DataMap duplicatedMap = new DataMap();
                duplicatedMap.putAll(map);
                int duplicateCount = 1;
                duplicatedMap.putInt("duplicate_count", duplicateCount);
                dedupedArrayList.add(duplicatedMap);
            }
        }
        return dedupedArrayList;
    }

    /**
     * Tells the wearable which permissions are missing by writing an item at
     * DATA_PATH_NO_PERMISSION_ERROR with the request time and the permission names. On a failed
     * connection the client is disconnected and nothing is sent. Otherwise
     * PutNoPermissionErrorCallback disconnects it after the put completes. Call-log requests pass
     * their own request time; the make-call path passes -1.
     */
    private void putNoPermissionError2(final long requestTimeMillis,
            final String[] permissionNameArray) {
        GoogleApiClient.Builder api = new GoogleApiClient.Builder(this);
        api.addApi(Wearable.API);
        final GoogleApiClient googleApiClient = api.build();
        // blockingConnect holds the calling thread until the connection attempt finishes.
        ConnectionResult connectionResult = googleApiClient.blockingConnect();
        boolean isSuccess = connectionResult.isSuccess();
        int errorCode = connectionResult.getErrorCode();
        Log.d(logTag, "putNoPermissionError(), isSuccess == " + isSuccess + ", errorCode == " + errorCode);
        if (!isSuccess) {
            googleApiClient.disconnect();
            return;
        }
        PutDataMapRequest req = PutDataMapRequest.create(DATA_PATH_NO_PERMISSION_ERROR);
        DataMap map = req.getDataMap();
        map.putLong("request_time_millis", requestTimeMillis);
        map.putStringArray("permission_name", permissionNameArray);
        PutDataRequest putDataReq = req.asPutDataRequest();
        // The client must stay connected until the put's result arrives, so the callback
        // disconnects it rather than this method.
        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, putDataReq);
        pendingResult.setResultCallback(new PutNoPermissionErrorCallback(this, googleApiClient));
    }

    /**
     * Loads a contact's photo through openContactPhotoInputStream and decodes it into a Bitmap.
     * Returns null for a null resolver or URI, when no photo stream exists, or when the bytes do
     * not decode.
     */
    private static Bitmap getThumbnail2(ContentResolver contentResolver, Uri uri) {
        Bitmap thumbnail = null;
        if (null != contentResolver && null != uri) {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);
            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                try {
                    // Copies the whole stream into memory 1024 bytes at a time until read returns
                    // -1.
                    while (true) {
                        int byteCountRead = inputStream.read(buffer);
                        if (-1 != byteCountRead) {
                            boas.write(buffer, 0, byteCountRead);
                        } else {
                            break;
                        }
                    }
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(logTag, "getThumbnail(), crash while reading or closing input stream", e);
                }
                byte[] array = boas.toByteArray();
                try {
                    boas.close();
                } catch (IOException e) {
                    Log.e(logTag, "getThumbnail(), crash while closing byte array output stream", e);
                }
                // decodeByteArray returns null for an empty or undecodable array, which
                // queryCallLog treats as having no photo.
                thumbnail = BitmapFactory.decodeByteArray(array, 0, array.length);
            }
        }
        return thumbnail;
    }

    /**
     * Dispatches each changed data item by its path: three call-log requests, a call request and a
     * permission request. Deletions and other event types are only logged. A break inside a branch
     * ends the handling of that item, for example when a client fails to connect or CALL_PHONE is
     * missing. The loop then moves on to the next event.
     */
    @Override
    // WearableListenerService
    public final void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        Log.d(logTag, "onDataChanged()");
        // The buffer is frozen into stable copies before iterating, so each event stays usable
        // while its request is served.
        for (DataEvent event : FreezableUtils.freezeIterable(dataEvents)) {
            int eventType = event.getType();
            Log.d(logTag, "onDataChanged(), type == " + eventType);
            switch (eventType) {
            case DataEvent.TYPE_CHANGED:
                Log.d(logTag, "onDataChanged(), TYPE_CHANGED");
                DataItem dataItem = event.getDataItem();
                String path = dataItem.getUri().getPath();
                Log.d(logTag, "onDataChanged(), path == " + path);
                // Items without a path are skipped.
                if (TextUtils.isEmpty(path)) {
                    break;
                }
                if (path.contentEquals(DATA_PATH_GET_CALL_LOG)) {
                    Log.d(logTag, "onDataChanged(), DATA_PATH_GET_CALL_LOG");
                    DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
                    // Missing keys fall back to 0, so a request without counts asks for zero rows.
                    final long requestTimeMillis = map.getLong("request_time_millis", 0);
                    final int requestCallLogCount = map.getInt("request_call_log_count", 0);
                    final int requestVipCallLogCount = map.getInt("request_vip_call_log_count", 0);
                    // Both READ_CALL_LOG and READ_CONTACTS are required. Without either one, the
                    // only answer is the error item listing both.
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_CALL_LOG)
                            && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_CONTACTS)) {
                        ArrayList callLogArrayList = new ArrayList();
                        ArrayList vipCallLogArrayList = new ArrayList();
                        // If a query throws, the reply carries these defaults: an empty list and
                        // can-load-more true.
                        boolean canLoadMoreCallLog = true;
                        boolean canLoadMoreVipCallLog = true;
                        // The VIP list is fetched only when this preference is on. Otherwise the
                        // reply carries an empty VIP list, show_vip_calls false and
                        // can_load_more_vip_call_log true.
                        boolean showVipCall = PreferenceManager
                                .getDefaultSharedPreferences(this)
                                .getBoolean("zenwatch_call_log_show_vip", false);
                        ContentResolver contentResolver = DataLayerListenerService.this.getContentResolver();
                        Resources resources = DataLayerListenerService.this.getResources();
                        // Clears the incoming IPC caller's identity so the provider queries run as
                        // this process. The finally block restores it even when a query throws.
                        long id = Binder.clearCallingIdentity();
                        try {
                            ArrayList arr = getCallLog2(contentResolver, resources, requestCallLogCount);
                            {
                                ArrayList dedupedArr = dedupCallLog(arr);
                                callLogArrayList = dedupedArr;
                                // Uses the size before dedup. A request for 20 that returns 20
                                // rows sets true even if merging leaves 15 entries. A return of 13
                                // rows sets false, since the limit was not reached.
                                canLoadMoreCallLog = (arr.size() >= requestCallLogCount);
                            }
                            // If the VIP query fails after the main query succeeded, the main list
                            // is still sent because it was already assigned.
                            if (showVipCall) {
                                arr = getVipCallLog2(contentResolver, resources, requestVipCallLogCount);
                                {
                                    ArrayList dedupedArr = dedupCallLog(arr);
                                    vipCallLogArrayList = dedupedArr;
                                    canLoadMoreVipCallLog = (arr.size() >= requestVipCallLogCount);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "putCallLog(), crash while getting call log", e);
                        } finally {
                            Binder.restoreCallingIdentity(id);
                        }
                        // A fresh client for each request. If connecting fails it is disconnected,
                        // and the break skips the reply for this item.
                        GoogleApiClient.Builder api = new GoogleApiClient.Builder(this);
                        api.addApi(Wearable.API);
                        final GoogleApiClient googleApiClient = api.build();
                        ConnectionResult connectionResult = googleApiClient.blockingConnect();
                        boolean isSuccess = connectionResult.isSuccess();
                        int errorCode = connectionResult.getErrorCode();
                        Log.d(logTag, "putCallLog(), isSuccess == " + isSuccess + ", errorCode == " + errorCode);
                        if (!isSuccess) {
                            googleApiClient.disconnect();
                            break;
                        }
                        // The reply echoes the request time and both counts beside the lists and
                        // their flags.
                        PutDataMapRequest req = PutDataMapRequest.create(DATA_PATH_SET_CALL_LOG);
                        DataMap map1 = req.getDataMap();
                        map1.putLong("request_time_millis", requestTimeMillis);
                        map1.putBoolean("show_vip_calls", showVipCall);
                        map1.putInt("request_call_log_count", requestCallLogCount);
                        map1.putDataMapArrayList("call_log_array_list", callLogArrayList);
                        map1.putBoolean("can_load_more_call_log", canLoadMoreCallLog);
                        map1.putInt("request_vip_call_log_count", requestVipCallLogCount);
                        map1.putDataMapArrayList("vip_call_log_array_list", vipCallLogArrayList);
                        map1.putBoolean("can_load_more_vip_call_log", canLoadMoreVipCallLog);
                        PutDataRequest putDataReq = req.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, putDataReq);
                        // From here the callback holds the client and disconnects it once the put
                        // completes.
                        pendingResult.setResultCallback(new PutCallLogCallback(this, googleApiClient));
                    } else {
                        // The same two permissions are listed in every call-log branch.
                        String neededPermissionNameArray[] = { android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_CONTACTS, };
                        putNoPermissionError2(requestTimeMillis, neededPermissionNameArray);
                    }
                } else if (path.contentEquals(DATA_PATH_GET_MORE_CALL_LOG)) {
                    Log.d(logTag, "onDataChanged(), DATA_PATH_GET_MORE_CALL_LOG");
                    DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
                    final long requestTimeMillis = map.getLong("request_time_millis", 0);
                    final int requestCallLogCount = map.getInt("request_call_log_count", 0);
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_CALL_LOG)
                            && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_CONTACTS)) {
                        ArrayList callLogArrayList = new ArrayList();
                        boolean canLoadMoreCallLog = true;
                        ContentResolver contentResolver = DataLayerListenerService.this.getContentResolver();
                        Resources resources = DataLayerListenerService.this.getResources();
                        long id = Binder.clearCallingIdentity();
                        try {
                            ArrayList arr = getCallLog2(contentResolver, resources, requestCallLogCount);
                            {
                                ArrayList dedupedArr = dedupCallLog(arr);
                                callLogArrayList = dedupedArr;
                                // True when the query filled the whole requested count, measured
                                // before dedup.
                                canLoadMoreCallLog = (arr.size() >= requestCallLogCount);
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "putMoreCallLog(), crash while getting call log", e);
                        } finally {
                            Binder.restoreCallingIdentity(id);
                        }
                        GoogleApiClient.Builder api = new GoogleApiClient.Builder(this);
                        api.addApi(Wearable.API);
                        final GoogleApiClient googleApiClient = api.build();
                        ConnectionResult connectionResult = googleApiClient.blockingConnect();
                        boolean isSuccess = connectionResult.isSuccess();
                        int errorCode = connectionResult.getErrorCode();
                        Log.d(logTag, "putMoreCallLog(), isSuccess == " + isSuccess + ", errorCode == " + errorCode);
                        if (!isSuccess) {
                            googleApiClient.disconnect();
                            break;
                        }
                        PutDataMapRequest req = PutDataMapRequest.create(DATA_PATH_SET_MORE_CALL_LOG);
                        DataMap map1 = req.getDataMap();
                        map1.putLong("request_time_millis", requestTimeMillis);
                        map1.putInt("request_call_log_count", requestCallLogCount);
                        map1.putDataMapArrayList("call_log_array_list", callLogArrayList);
                        map1.putBoolean("can_load_more_call_log", canLoadMoreCallLog);
                        PutDataRequest putDataReq = req.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, putDataReq);
                        pendingResult.setResultCallback(new PutMoreCallLogCallback(this, googleApiClient));
                    } else {
                        String neededPermissionNameArray[] = { android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_CONTACTS, };
                        putNoPermissionError2(requestTimeMillis, neededPermissionNameArray);
                    }
                } else if (path.contentEquals(DATA_PATH_GET_MORE_VIP_CALL_LOG)) {
                    Log.d(logTag, "onDataChanged(), DATA_PATH_GET_MORE_VIP_CALL_LOG");
                    DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
                    final long requestTimeMillis = map.getLong("request_time_millis", 0);
                    final int requestVipCallLogCount = map.getInt("request_vip_call_log_count", 0);
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_CALL_LOG)
                            && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_CONTACTS)) {
                        ArrayList vipCallLogArrayList = new ArrayList();
                        boolean canLoadMoreVipCallLog = true;
                        ContentResolver contentResolver = DataLayerListenerService.this.getContentResolver();
                        Resources resources = DataLayerListenerService.this.getResources();
                        long id = Binder.clearCallingIdentity();
                        try {
                            ArrayList arr = getVipCallLog2(contentResolver, resources, requestVipCallLogCount);
                            {
                                ArrayList dedupedArr = dedupCallLog(arr);
                                vipCallLogArrayList = dedupedArr;
                                // Same rule as the ordinary list: a full page before dedup leaves
                                // loading more possible.
                                canLoadMoreVipCallLog = (arr.size() >= requestVipCallLogCount);
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "putMoreVipCallLog(), crash while getting call log", e);
                        } finally {
                            Binder.restoreCallingIdentity(id);
                        }
                        GoogleApiClient.Builder api = new GoogleApiClient.Builder(this);
                        api.addApi(Wearable.API);
                        final GoogleApiClient googleApiClient = api.build();
                        ConnectionResult connectionResult = googleApiClient.blockingConnect();
                        boolean isSuccess = connectionResult.isSuccess();
                        int errorCode = connectionResult.getErrorCode();
                        Log.d(logTag, "putMoreVipCallLog(), isSuccess == " + isSuccess + ", errorCode == " + errorCode);
                        if (!isSuccess) {
                            googleApiClient.disconnect();
                            break;
                        }
                        PutDataMapRequest req = PutDataMapRequest.create(DATA_PATH_SET_MORE_VIP_CALL_LOG);
                        DataMap map1 = req.getDataMap();
                        map1.putLong("request_time_millis", requestTimeMillis);
                        map1.putInt("request_vip_call_log_count", requestVipCallLogCount);
                        map1.putDataMapArrayList("vip_call_log_array_list", vipCallLogArrayList);
                        map1.putBoolean("can_load_more_vip_call_log", canLoadMoreVipCallLog);
                        PutDataRequest putDataReq = req.asPutDataRequest();
                        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, putDataReq);
                        pendingResult.setResultCallback(new PutMoreVipCallLogCallback(this, googleApiClient));
                    } else {
                        String neededPermissionNameArray[] = { android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_CONTACTS, };
                        putNoPermissionError2(requestTimeMillis, neededPermissionNameArray);
                    }
                } else if (path.contentEquals(DATA_PATH_MAKE_CALL)) {
                    Log.d(logTag, "onDataChanged(), DATA_PATH_MAKE_CALL");
                    DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
                    String number = map.getString("number");
                    String subId = map.getString("last_nine_digit_imsi");
                    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.CALL_PHONE)) {
                        String neededPermissionNameArray[] = { android.Manifest.permission.CALL_PHONE, };
                        putNoPermissionError2(-1L, neededPermissionNameArray);
                        break;
                    }
                    Log.d(logTag, "makeCall()");
                    Uri uri = Uri.parse("tel:" + number);
                    // The CALL action dials without a confirmation screen; FLAG_ACTIVITY_NEW_TASK
                    // is needed to start an activity from a service context.
                    Intent intent = new Intent("android.intent.action.CALL", uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Reads a global setting with default -1. Only the value 1 routes the call
                    // through the phone account whose id matches the item's
                    // "last_nine_digit_imsi". With no match, the intent goes out without an
                    // account extra.
                    int phoneAccountHandleSettingValue =
                            Settings.Global.getInt(DataLayerListenerService.this.getContentResolver(),
                                    "REPLY_FROM_CALL_LOG_TYPE", -1);
                    Log.d(logTag, "makeCall(), phoneAccountHandleSettingValue == " + phoneAccountHandleSettingValue);
                    if (1 == phoneAccountHandleSettingValue) {
                        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandleById(subId);
                        if (null != phoneAccountHandle) {
                            intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                        }
                    }
                    // Identity is cleared around startActivity as it is for the queries; a failure
                    // to start is logged and does not stop the loop.
                    long id = Binder.clearCallingIdentity();
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(logTag, "makeCall(), crash while getting thumbnail", e);
                    } finally {
                        Binder.restoreCallingIdentity(id);
                    }
                } else if (path.contentEquals(DATA_PATH_REQUEST_PERMISSION)) {
                    Log.d(logTag, "onDataChanged(), DATA_PATH_REQUEST_PERMISSION");
                    DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();
                    map.getLong("request_time_millis", 0);
                    String permissionArray[] = map.getStringArray("permission_name");
                    // Started as a new task with the permission names under "permission_array",
                    // which RequestPermissionActivity reads.
                    Intent intent = new Intent(this, RequestPermissionActivity.class);
                    intent.putExtra("permission_array", permissionArray);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            // Deleted items need no action.
            case DataEvent.TYPE_DELETED:
                Log.d(logTag, "onDataChanged(), TYPE_DELETED");
                break;
            default:
                Log.d(logTag, "onDataChanged(), unexpected type");
                break;
            }
        }
    }

    /**
     * Finds the call-capable phone account whose getId() equals id, scanning in the order
     * TelecomManager returns them. Null or empty candidate ids are skipped. A null id never
     * matches, since equals(null) is false. With no match the method returns null.
     */
    private PhoneAccountHandle getPhoneAccountHandleById(String id) {
        {
            Log.i(logTag, "getPhoneAccountHandleById(): input subId = " + id);
        }
        // TelecomManager is fetched once and kept in the field for later calls.
        if (null == telecomManager) {
            telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        }
        List<PhoneAccountHandle> callCapablePhoneAccountHandleList =
                telecomManager.getCallCapablePhoneAccounts();
        for (Iterator<PhoneAccountHandle> it = callCapablePhoneAccountHandleList.iterator(); it
                .hasNext();) {
            PhoneAccountHandle ph = it.next();
            String candidateSubId = null;
            if (null != ph) {
                candidateSubId = ph.getId();
            }
            Log.i(logTag, "getIdFromPhoneAccountHandle return subId = " + candidateSubId);
            {
                Log.i(logTag, "getPhoneAccountHandleById(): candidateSubId = " + candidateSubId);
            }
            if (!TextUtils.isEmpty(candidateSubId)) {
                if (candidateSubId.equals(id)) {
                    {
                        Log.i(logTag, "getPhoneAccountHandleById(): ph = " + ph);
                    }
                    return ph;
                }
            }
        }
        {
            Log.i(logTag, "getPhoneAccountHandleById(): return null");
        }
        return null;
    }

    /**
     * Handles the result of the permission-error put: it logs the status and disconnects the
     * client made in putNoPermissionError2. Of the constructor arguments, only the client is kept.
     */
    static class PutNoPermissionErrorCallback implements ResultCallback {
        private GoogleApiClient client;

        PutNoPermissionErrorCallback(DataLayerListenerService service, GoogleApiClient client) {
            this.client = client;
        }

        @Override
        public final void onResult(Result result) {
            // The result comes from putDataItem, so the cast to DataItemResult holds.
            Status status = ((DataApi.DataItemResult) result).getStatus();
            boolean isSuccess = status.isSuccess();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_NO_PERMISSION_ERROR, onResult(), isSuccess == " + isSuccess);
            int statusCode = status.getStatusCode();
            String statusMsg = status.getStatusMessage();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_NO_PERMISSION_ERROR, onResult(), " + statusCode + ": " + statusMsg);
            // Disconnects whether or not the put succeeded, ending that request's client.
            this.client.disconnect();
        }
    }

    /**
     * Same pattern for the DATA_PATH_SET_CALL_LOG reply: it logs the status and disconnects the
     * client built in onDataChanged.
     */
    static class PutCallLogCallback implements ResultCallback {
        private GoogleApiClient client;

        PutCallLogCallback(DataLayerListenerService service, GoogleApiClient client) {
            this.client = client;
        }

        @Override
        public final void onResult(Result result) {
            Status status = ((DataApi.DataItemResult) result).getStatus();
            boolean isSuccess = status.isSuccess();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_CALL_LOG, onResult(), isSuccess == " + isSuccess);
            int statusCode = status.getStatusCode();
            String statusMsg = status.getStatusMessage();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_CALL_LOG, onResult(), " + statusCode + ": " + statusMsg);
            this.client.disconnect();
        }
    }

    /**
     * Same pattern for the DATA_PATH_SET_MORE_CALL_LOG reply.
     */
    static class PutMoreCallLogCallback implements ResultCallback {
        private GoogleApiClient client;

        PutMoreCallLogCallback(DataLayerListenerService service, GoogleApiClient client) {
            this.client = client;
        }

        @Override
        public final void onResult(Result result) {
            Status status = ((DataApi.DataItemResult) result).getStatus();
            boolean isSuccess = status.isSuccess();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_MORE_CALL_LOG, onResult(), isSuccess == " + isSuccess);
            int statusCode = status.getStatusCode();
            String statusMsg = status.getStatusMessage();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_MORE_CALL_LOG, onResult(), " + statusCode + ": " + statusMsg);
            this.client.disconnect();
        }
    }

    /**
     * Same pattern for the DATA_PATH_SET_MORE_VIP_CALL_LOG reply.
     */
    static class PutMoreVipCallLogCallback implements ResultCallback {
        private GoogleApiClient client;

        PutMoreVipCallLogCallback(DataLayerListenerService service, GoogleApiClient client) {
            this.client = client;
        }

        @Override
        public final void onResult(Result result) {
            Status status = ((DataApi.DataItemResult) result).getStatus();
            boolean isSuccess = status.isSuccess();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_MORE_VIP_CALL_LOG, onResult(), isSuccess == " + isSuccess);
            int statusCode = status.getStatusCode();
            String statusMsg = status.getStatusMessage();
            Log.d(DataLayerListenerService.logTag, "DATA_PATH_SET_MORE_VIP_CALL_LOG, onResult(), " + statusCode + ": " + statusMsg);
            this.client.disconnect();
        }
    }
}
