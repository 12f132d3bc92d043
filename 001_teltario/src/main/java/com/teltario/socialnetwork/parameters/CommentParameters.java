/*
 * Holds the inputs for a comment request as one mutable object. Each field starts at the shared
 * no-use sentinel from ParameterConstants (null for strings, -1 for ints), and constructors or
 * setters overwrite only what a caller supplies. Code that reads it must therefore treat null or
 * -1 as "not given". Neither constructor touches the album, user, object, id-type or post-type
 * fields, so those stay at the sentinel until their setters run.
 */
package com.teltario.socialnetwork.parameters;

public class CommentParameters {
	private String mAccountId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mObjectId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private int mIdType = ParameterConstants.PARAMETER_WITH_NO_USE_INT;
	private String mCid = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mReceiverName = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;	
	private int mTotalCount = ParameterConstants.PARAMETER_WITH_NO_USE_INT;
	private int mQuantity = ParameterConstants.PARAMETER_WITH_NO_USE_INT;
	private int mOffset = ParameterConstants.PARAMETER_WITH_NO_USE_INT;	
	private int mRRPostType = ParameterConstants.PARAMETER_WITH_NO_USE_INT;

	public CommentParameters() {
	}

	/**
	 * Delegates the shared fields to the seven-argument constructor, then adds the account id.
	 * this() must come first, so the account id is assigned after the others.
	 */
	public CommentParameters(String accountId, String id, String cid,
			String message, String mReceivername, int totalCount, int quantity,
			int offset) {
		this(id, cid, message, mReceivername, totalCount, quantity, offset);
		mAccountId= accountId;
	}

	/**
	 * Fills id, comment id, message, receiver name and the three counts, and leaves the account id
	 * null. For example, ("p1", "c1", "hi", null, 0, 20, 0) makes getQuantity() return 20 while
	 * getIdType() still returns -1.
	 */
	public CommentParameters(String id, String cid, String message,
			String mReceivername, int totalCount, int quantity, int offset) {
		mId = id;
		mCid = cid;
		mMessage = message;
		mTotalCount = totalCount;
		mQuantity = quantity;
		mOffset = offset;
		mReceiverName = mReceivername;
	}

	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public void setAlbumId(String albumId) {
		mAlbumId = albumId;
	}

	public String getAlbumId() {
		return mAlbumId;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}
	
	public String getObjectId() {
		return mObjectId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	/**
	 * The comment id is stored in mCid, which the seven-argument constructor also fills from its
	 * cid argument.
	 */
	public void setCommentId(String cid) {
		mCid = cid;
	}

	public String getCommentId() {
		return mCid;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public void setQuantity(int quantity) {
		mQuantity = quantity;
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setReceiverName(String name) {
		mReceiverName = name;
	}

	public String getReceiverName() {
		return mReceiverName;
	}
	
	public void setIdType (int idType) {
		mIdType = idType;
	}
	
	public int getIdType () {
		return mIdType;
	}
	
	public void setRRPostType (int type) {
		mRRPostType = type;
	}
	
	public int getRRPostType () {
		return mRRPostType;
	}
}
