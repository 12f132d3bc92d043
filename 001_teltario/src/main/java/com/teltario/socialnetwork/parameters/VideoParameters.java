/*
 * Holds the title, message and local file path for a video request, fixed at construction because
 * this class has no setters for them. Only the user id can be filled in later, and the no-argument
 * constructor leaves all four null.
 */
package com.teltario.socialnetwork.parameters;

public class VideoParameters {
	private String mTitle = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mLocalPath = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
	private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

	public VideoParameters() {
	}

	public VideoParameters(String title, String msg, String path) {
		mTitle = title;
		mMessage = msg;
		mLocalPath = path;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getPath() {
		return mLocalPath;
	}
	
	public void setUserId(String uid) {
		mUserId = uid;
	}
	
	public String getUserId() {
		return mUserId;
	}

}
