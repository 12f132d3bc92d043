/*
 * Carries the inputs for a photo request. Fields start at the no-use sentinels, and only
 * constructor or setter calls replace them. The five-argument constructor reuses the four-argument
 * one and then adds the account id.
 */
package com.teltario.socialnetwork.parameters;

public class PhotoParameters {
	private String mAccountId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	/**
	 * No constructor sets this second id or the password. They stay null unless setId2 or
	 * setPassword is called.
	 */
	private String mId2 = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private int mIdType = ParameterConstants.PARAMETER_WITH_NO_USE_INT;
	private int mOffset = ParameterConstants.PARAMETER_WITH_NO_USE_INT;
	private int mLimit = ParameterConstants.PARAMETER_WITH_NO_USE_INT;
	private String mPassword = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

	public PhotoParameters() {
	}

	/**
	 * Limit comes before offset, so (acct, "a1", ParameterConstants.Id.TYPE_ALBUM, 25, 0) sets
	 * limit 25 and offset 0.
	 */
	public PhotoParameters(String accountId, String id, int idType, int limit,
			int offset) {
		this(id, idType, limit, offset);
		mAccountId = accountId;
	}

	public PhotoParameters(String id, int idType, int limit, int offset) {
		mId = id;
		mIdType = idType;
		mLimit = limit;
		mOffset = offset;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId2(String id) {
		mId2 = id;
	}
	
	public String getId2() {
		return mId2;
	}
	
	public void setIdType(int idType) {
		mIdType = idType;
	}
	
	public int getIdType() {
		return mIdType;
	}

	public int getLimit() {
		return mLimit;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public int getOffset() {
		return mOffset;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
}
