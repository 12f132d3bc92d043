/*
 * Checks whether a caller's number belongs to a private contact by chaining up to three queries to
 * a content provider on one AsyncQueryHandler. A CookieWrapper goes with each query, and its event
 * field is rewritten to choose the next step: 1 number lookup, 2 custom-profile switch, 3
 * hide-number switch, 4 end. Results go into the CallerInfo fields, and on each path that
 * finishes, the listener, if not null, is called once with the call and the filled CallerInfo.
 * Each path that finishes also queues a query with no URI and event 4, whose completion clears the
 * owner's handler reference. startPhoneLookup creates a new instance and handler for every lookup.
 */
package com.teltario.asusincallui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class AsusPrivateContactsAsyncQuery {
	/**
	 * Set in startPhoneLookup and cleared when the EVENT_END query completes.
	 */
	AsusPrivateContactsAsyncQueryHandler handler;

	private AsusPrivateContactsAsyncQuery() {
	}

	public static void startPhoneLookup(int token, Context context, Call call, CallerInfo callerInfo, OnQueryCompleteListener listener) {
		AsusPrivateContactsAsyncQuery asusPrivateContactsAsyncQuery = new AsusPrivateContactsAsyncQuery();
		ContentResolver resolver = context.getContentResolver();
		asusPrivateContactsAsyncQuery.handler = new AsusPrivateContactsAsyncQueryHandler(asusPrivateContactsAsyncQuery, resolver);

		CookieWrapper cookieWrapper = new CookieWrapper();
		cookieWrapper.event = AsusPrivateContactsAsyncQuery.EVENT_PHONE_LOOKUP_QUERY;
		cookieWrapper.context = context;
		cookieWrapper.call = call;
		cookieWrapper.callerInfo = callerInfo;
		cookieWrapper.listener = listener;

		Uri queryUri;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(ContentResolver.SCHEME_CONTENT);
		builder.authority(AsusPrivateContactsAsyncQuery.PRIVATECONTACTS_AUTHORITY);
		builder.path(AsusPrivateContactsAsyncQuery.PATH_PHONE_LOOKUP);
		builder.appendPath(callerInfo.phoneNumber);
		queryUri = builder.build();

		asusPrivateContactsAsyncQuery.handler.startQuery(token, cookieWrapper, queryUri, null, null, null, null);
	}

	/**
	 * Only the first event has a name; the handler uses the literals 2, 3 and 4 for the later
	 * steps.
	 */
	private static final int EVENT_PHONE_LOOKUP_QUERY = 1;

	private static final String PRIVATECONTACTS_AUTHORITY = "com.teltario.privatecontacts.provider";
	private static final String PATH_PHONE_LOOKUP = "phone_lookup";

	static class AsusPrivateContactsAsyncQueryHandler extends AsyncQueryHandler {
		private AsusPrivateContactsAsyncQuery owner;

		public AsusPrivateContactsAsyncQueryHandler(AsusPrivateContactsAsyncQuery privatecontactsasyncquery, ContentResolver contentresolver) {
			super(contentresolver);
			this.owner = privatecontactsasyncquery;
		}

		/**
		 * Accepts a null or already closed cursor, so every completion path can call it.
		 */
		private static void closeCursor(Cursor cursor) {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}

		/**
		 * AsyncQueryHandler calls this on the thread that created the handler. A null cookie only
		 * closes the cursor, and an unknown event only closes the cursor.
		 */
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			CookieWrapper cookiewrapper = (CookieWrapper)cookie;
			if(cookiewrapper == null) {
				closeCursor(cursor);
			} else {
				int event = cookiewrapper.event;
				Log.debug(this, "onQueryComplete: event == " + event);
				int permissionCheck;
				String imageUriString;
				CookieWrapper endCookie;
				switch(event) {
				case 1:
					Log.debug(this, "onQueryComplete: EVENT_PHONE_LOOKUP_QUERY");
					AsusUtils.dumpCursor(cursor, false);
					// Any first row marks the caller as a private contact, and only that row's
					// columns are read.
					if(cursor != null && cursor.moveToFirst()) {
						cookiewrapper.callerInfo.isPrivateContact = CallerInfo$IsPrivateContact.TRUE;
						cookiewrapper.callerInfo.privateContactName = cursor.getString(cursor.getColumnIndex("display_name"));
						cookiewrapper.callerInfo.privateContactNumber = cursor.getString(cursor.getColumnIndex("data1"));
						imageUriString = cursor.getString(cursor.getColumnIndex("photo_uri"));
						if(imageUriString == null) {
							cookiewrapper.callerInfo.privateContactPhotoUri = null;
						} else {
							permissionCheck = cookiewrapper.context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
							Log.debug(this, "onQueryComplete: permissionCheck == " + permissionCheck);
							// 0 is PackageManager.PERMISSION_GRANTED. Without it the photo is
							// dropped and a permission request starts, but the name and number are
							// still used.
							if(permissionCheck != 0) {
								InCallPresenter.getInstance().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
								cookiewrapper.callerInfo.privateContactPhotoUri = null;
							} else {
								cookiewrapper.callerInfo.privateContactPhotoUri = Uri.parse(imageUriString);
							}
						}

						// The same cookie is queued again with event 2; this cursor is closed at
						// the end of the method, after the new query is queued.
						if(cookiewrapper.call.needsCustomProfile()) {
							cookiewrapper.event = 2;
							Uri.Builder builder = new Uri.Builder();
							builder.scheme("content");
							builder.authority("com.teltario.privatecontacts.provider");
							builder.path("private_settings");
							builder.appendPath("key_custom_profile_switch");
							Uri queryUri = builder.build();
							this.startQuery(token, cookiewrapper, queryUri, null, null, null, null);
						} else {
							// A query without URI only comes back as EVENT_END, which releases the handler.
							endCookie = new CookieWrapper();
							endCookie.event = 4;
							this.startQuery(token, endCookie, null, null, null, null, null);
							if(cookiewrapper.listener != null) {
								cookiewrapper.listener.onQueryComplete(cookiewrapper.call, cookiewrapper.callerInfo);
							}
						}
					} else {
						// No matching row ends the chain at once, with no settings queries.
						cookiewrapper.callerInfo.isPrivateContact = CallerInfo$IsPrivateContact.FALSE;
						endCookie = new CookieWrapper();
						endCookie.event = 4;
						this.startQuery(token, endCookie, null, null, null, null, null);
						if(cookiewrapper.listener != null) {
							cookiewrapper.listener.onQueryComplete(cookiewrapper.call, cookiewrapper.callerInfo);
						}
					}
					break;
				case 2:
					Log.debug(this, "onQueryComplete: EVENT_CUSTOM_PROFILE_QUERY");
					AsusUtils.dumpCursor(cursor, false);
					boolean switchEnabled = false;
					// The switch counts as on only when the first row's value is 1; a null or
					// empty cursor means off.
					if(cursor != null && cursor.moveToFirst()) {
						switchEnabled = cursor.getInt(cursor.getColumnIndex("key_custom_profile_switch")) == 1;
					}

					if(switchEnabled) {
						// Here the cursor is non-null, because switchEnabled can only be true
						// after moveToFirst succeeded on it.
						cookiewrapper.callerInfo.privateContactName = cursor.getString(cursor.getColumnIndex("key_custom_profile_name"));
						cookiewrapper.callerInfo.privateContactNumber = cursor.getString(cursor.getColumnIndex("key_custom_profile_phone"));
						imageUriString = cursor.getString(cursor.getColumnIndex("key_custom_profile_photo"));
						if(imageUriString == null) {
							cookiewrapper.callerInfo.privateContactPhotoUri = null;
						} else {
							permissionCheck = cookiewrapper.context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
							Log.debug(this, "onQueryComplete: permissionCheck == " + permissionCheck);
							if(permissionCheck != 0) {
								InCallPresenter.getInstance().requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
								cookiewrapper.callerInfo.privateContactPhotoUri = null;
							} else {
								cookiewrapper.callerInfo.privateContactPhotoUri = Uri.parse(imageUriString);
							}
						}

						endCookie = new CookieWrapper();
						endCookie.event = 4;
						this.startQuery(token, endCookie, null, null, null, null, null);
						if(cookiewrapper.listener != null) {
							cookiewrapper.listener.onQueryComplete(cookiewrapper.call, cookiewrapper.callerInfo);
						}
					} else {
						// With the custom profile off, the hide-number setting is queried next
						// using the same cookie.
						cookiewrapper.event = 3;
						Uri.Builder builder = new Uri.Builder();
						builder.scheme("content");
						builder.authority("com.teltario.privatecontacts.provider");
						builder.path("private_settings");
						builder.appendPath("key_hide_caller_number");
						Uri queryUri = builder.build();
						this.startQuery(token, cookiewrapper, queryUri, null, null, null, null);
					}
					break;
				case 3:
					Log.debug(this, "onQueryComplete: EVENT_CALLER_HIDING_QUERY");
					AsusUtils.dumpCursor(cursor, false);
					boolean hideCallerNumber = false;
					if(cursor != null && cursor.moveToFirst()) {
						hideCallerNumber = cursor.getInt(cursor.getColumnIndex("key_hide_caller_number")) == 1;
					}

					// Hiding replaces the name with a localized text and clears the number and
					// photo, while isPrivateContact stays TRUE from step 1.
					if(hideCallerNumber) {
						cookiewrapper.callerInfo.privateContactName = cookiewrapper.context.getString(R.string.asus_incallui_hidden_caller_number);
						cookiewrapper.callerInfo.privateContactNumber = null;
						cookiewrapper.callerInfo.privateContactPhotoUri = null;
					}

					endCookie = new CookieWrapper();
					endCookie.event = 4;
					this.startQuery(token, endCookie, null, null, null, null, null);
					if(cookiewrapper.listener != null) {
						cookiewrapper.listener.onQueryComplete(cookiewrapper.call, cookiewrapper.callerInfo);
					}
					break;
				case 4:
					Log.debug(this, "onQueryComplete: EVENT_END");
					// The URI-less query sent with event 4 finishes the chain and drops the
					// owner's reference to this handler.
					this.owner.handler = null;
				}

				// Reached for every event, including 4, where the cursor is null.
				closeCursor(cursor);
			}
		}
	}

	/**
	 * Carries the context, call, caller info and listener through the chained queries; only event
	 * changes between steps.
	 */
	static final class CookieWrapper {
		public int event;
		public Context context;
		public Call call;
		public CallerInfo callerInfo;
		public OnQueryCompleteListener listener;

		CookieWrapper() {
		}
	}

	public interface OnQueryCompleteListener {
		void onQueryComplete(Call call, CallerInfo callerInfo);
	}
}
