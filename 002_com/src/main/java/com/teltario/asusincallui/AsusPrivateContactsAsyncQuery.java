package com.teltario.asusincallui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class AsusPrivateContactsAsyncQuery {
	AsusPrivateContactsAsyncQuery$AsusPrivateContactsAsyncQueryHandler handler;

	private AsusPrivateContactsAsyncQuery() {
	}

	public static void startPhoneLookup(int token, Context context, Call call, CallerInfo callerInfo, AsusPrivateContactsAsyncQuery$OnQueryCompleteListener listener) {
		AsusPrivateContactsAsyncQuery asusPrivateContactsAsyncQuery = new AsusPrivateContactsAsyncQuery();
		ContentResolver resolver = context.getContentResolver();
		asusPrivateContactsAsyncQuery.handler = new AsusPrivateContactsAsyncQuery$AsusPrivateContactsAsyncQueryHandler(asusPrivateContactsAsyncQuery, resolver);

		AsusPrivateContactsAsyncQuery$CookieWrapper cookieWrapper = new AsusPrivateContactsAsyncQuery$CookieWrapper();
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
		// appendPath encodes the number as one path segment, e.g. "+1 555" becomes "%2B1%20555".
		builder.appendPath(callerInfo.phoneNumber);
		queryUri = builder.build();

		asusPrivateContactsAsyncQuery.handler.startQuery(token, cookieWrapper, queryUri, null, null, null, null);
	}

	private static final int EVENT_PHONE_LOOKUP_QUERY = 1;

	private static final String PRIVATECONTACTS_AUTHORITY = "com.teltario.privatecontacts.provider";
	private static final String PATH_PHONE_LOOKUP = "phone_lookup";
}
