/*
 * Tells, for each social source, whether it allows several accounts and which Android account type
 * holds them, and lists the device account names for such sources. A source bit value is turned
 * into a name by SocialNetworkSource.getSourceString, and that name is looked up in the static
 * map. getMultiAccountName builds on getAccountType, asking AccountManager for accounts only when
 * the type is not ACCOUNT_SINGLE. In the shown map only Picasa is marked MULTI and has a real
 * account type.
 */
package com.teltario.socialnetwork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.teltario.socialnetwork.constants.SocialNetworkSource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * It's used to provide multi social accounts information
 */
public class MultiAccountManager {

	/**
	 * Define how social source manages accounts
	 * 
	 */
	public static class MULTIPLE {
		public static final boolean SINGLE = false;
		public static final boolean MULTI = true;
	}
	
	/***
	 * Define what android account type for each social source: 
	 * Some social source's multi accounts are same as single account case(FB->ACCOUNT_SINGLE), 
	 *  others may be different(Picasa->com.google)
	 */
	public static final String ACCOUNT_SINGLE = "ACCOUNT_SINGLE";
	public static final String ACCOUNT_MULTI = "ACCOUNT_MULTI";
	public static final String ACCOUNT_NULL = "ACCOUNT_NULL";
	public static final String ACCOUNT_LOGIN_NEW_ONE = "ACCOUNT_LOGIN_NEW_ONE";
	public static final String FACEBOOK_TYPE = ACCOUNT_SINGLE;
	public static final String FLICKR_TYPE = ACCOUNT_SINGLE;
	public static final String PLURK_TYPE = ACCOUNT_SINGLE;
	public static final String RENREN_TYPE = ACCOUNT_SINGLE;
	public static final String SINAWEIBO_TYPE = ACCOUNT_SINGLE;
	public static final String TWITTER_TYPE = ACCOUNT_SINGLE;
	public static final String QQWEIBO_TYPE = ACCOUNT_SINGLE;
	/**
	 * A real Android account type, passed to AccountManager.getAccountsByType; sources typed
	 * ACCOUNT_SINGLE get no device lookup.
	 */
	public static final String PICASA_TYPE = "com.google";
	public static final String LINKEDIN_TYPE = ACCOUNT_SINGLE;
	
	/**
	 * Define multi account supporting detail for each source
	 * 
	 */
	public static class MULTI_DETAIL {
		/**
		 * Each entry uses a distinct power of two (1, 2, 4 … 256), so a single source is one bit
		 * of a source mask.
		 */
		public int mSource;
		public boolean mIsMultiple;
		public String mAccountType;

		public MULTI_DETAIL(int source, boolean multiple, String accountType) {
			mSource = source;
			mIsMultiple = multiple;
			mAccountType = accountType;
		}
	}

	/**
	 * Map which contains source, multi support, account type
	 */
	public static final HashMap<String, MULTI_DETAIL> SOURCE_MULTI_ACCOUNT_MAP = new HashMap<String, MULTI_DETAIL>();
	static {
		// Keys must equal the strings getSourceString returns; a source whose name is absent falls
		// back to the SINGLE and ACCOUNT_SINGLE defaults in the getters below.
		SOURCE_MULTI_ACCOUNT_MAP.put("Facebook", 
				new MULTI_DETAIL(1,
						MULTIPLE.SINGLE, FACEBOOK_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("Flickr",
				new MULTI_DETAIL(2,
						MULTIPLE.SINGLE, FLICKR_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("Plurk", 
				new MULTI_DETAIL(4,
						MULTIPLE.SINGLE, PLURK_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("RenRen", 
				new MULTI_DETAIL(8,
						MULTIPLE.SINGLE, RENREN_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("Twitter", 
				new MULTI_DETAIL(16,
						MULTIPLE.SINGLE, TWITTER_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("SinaWeibo", 
				new MULTI_DETAIL(32,
						MULTIPLE.SINGLE, SINAWEIBO_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("TencentWeibo", 
				new MULTI_DETAIL(64,
						MULTIPLE.SINGLE, QQWEIBO_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("Picasa",
				new MULTI_DETAIL(128,
						MULTIPLE.MULTI, PICASA_TYPE));
		SOURCE_MULTI_ACCOUNT_MAP.put("Linkedin",
				new MULTI_DETAIL(256,
						MULTIPLE.SINGLE, LINKEDIN_TYPE));
	}

	/**
	 * Check if social source support multiple
	 */
	public static boolean getSingleSourceMultiSupport(int sourceVal) {
		// A mask that fails checkInputMaskIsSingle, or whose name has no map entry, falls through
		// to SINGLE. For example, if getSourceString(128) yields "Picasa", the result is true.
		if (SocialNetworkSource.checkInputMaskIsSingle(sourceVal)
				&& (null != SOURCE_MULTI_ACCOUNT_MAP)) {
			if (SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource
					.getSourceString(sourceVal)) != null) {
				return SOURCE_MULTI_ACCOUNT_MAP.get(
						SocialNetworkSource.getSourceString(sourceVal)).mIsMultiple;
			}
		} 

		return MULTIPLE.SINGLE;
	}

	/**
	 * Get account type for current social source
	 */
	public static String getAccountType(int sourceVal) {
		// Same lookup as getSingleSourceMultiSupport, but the fallback is ACCOUNT_SINGLE, which
		// getMultiAccountName reads as "no device accounts".
		if (SocialNetworkSource.checkInputMaskIsSingle(sourceVal)
				&& (null != SOURCE_MULTI_ACCOUNT_MAP)) {
			if (SOURCE_MULTI_ACCOUNT_MAP.get(SocialNetworkSource
					.getSourceString(sourceVal)) != null) {
				return SOURCE_MULTI_ACCOUNT_MAP.get(
						SocialNetworkSource.getSourceString(sourceVal)).mAccountType;
			}
		} 
		
		return ACCOUNT_SINGLE;
	}

	/**
	 * Get accounts for multiple source
	 */
	public static ArrayList<String> getMultiAccountName(Context ctx, int sourceVal) {
		ArrayList<String> accountNameList = new ArrayList<String>();
		if (SocialNetworkSource.checkInputMaskIsSingle(sourceVal)) {
			// Sources typed ACCOUNT_SINGLE, and a null context below, leave the list empty.
			if (!getAccountType(sourceVal).equals(ACCOUNT_SINGLE)) {
				if (ctx != null) {
					Account[] account = AccountManager.get(ctx)
							.getAccountsByType(
									getAccountType(sourceVal));
					if (null != account) {
						for (Account acc : account) {
							accountNameList.add(acc.name);
						}
					}
				}
			}
		} 
		// The list is never null; it is empty when no account of the type exists or a check above
		// fails.
		return accountNameList;
	}
}
