/*
 * Holds the details of one caller: call id, tag name, tag and block count texts, phone number,
 * location, picture URI, and integer status, count and color values. Callers fill an instance
 * through the setters in any order and read it back through the getters. The values are stored
 * exactly as given, with no validation. toString prints all twelve fields in one line.
 */
package com.teltario.asusincallui.callguard;

import android.net.Uri;

public class CallGuardCallerInfo {
    /**
     * The three color fields each start at -1 in the constructor and keep that value until their
     * setter is called.
     */
    private int mBlockCountColor;
    private String mBlockCountText;
    private String mCallId;
    private String mLocation;
    private String mPhoneNumber;
    private Uri mPicPath;
    private int mTagCountColor;
    private String mTagCountText;
    private String mTagName;
    private int mTagNameColor;
    /**
     * Starts at 5 rather than 0; setTagStatus replaces it with any int, since there is no range
     * check.
     */
    private int mTagStatus;
    private int mTagTimes;

    /**
     * Every reference field starts null, so its getter returns null until its setter runs; the tag
     * count starts at 0.
     */
    public CallGuardCallerInfo() {
        this.mCallId = null;
        this.mTagName = null;
        this.mTagCountText = null;
        this.mBlockCountText = null;
        this.mPhoneNumber = null;
        this.mPicPath = null;
        this.mLocation = null;
        this.mTagStatus = 5;
        this.mTagTimes = 0;
        this.mTagNameColor = -1;
        this.mBlockCountColor = -1;
        this.mTagCountColor = -1;
    }

    /**
     * Stores the id as given; passing null clears a previously set id.
     */
    public final void setCallId(String callid) {
        this.mCallId = callid;
    }

    public final void setTagName(String TagName) {
        this.mTagName = TagName;
    }

    public final void setTagCountText(String TagCountText) {
        this.mTagCountText = TagCountText;
    }

    public final void setBlockCountText(String BlockCountText) {
        this.mBlockCountText = BlockCountText;
    }

    public final void setPhoneNumber(String PhoneNumber) {
        this.mPhoneNumber = PhoneNumber;
    }

    public final void setLocation(String Location) {
        this.mLocation = Location;
    }

    public final void setTagStatus(int TagStatus) {
        this.mTagStatus = TagStatus;
    }

    public final void setTagTimes(int TagTimes) {
        this.mTagTimes = TagTimes;
    }

    public final void setTagNameColor(int TagNameColor) {
        this.mTagNameColor = TagNameColor;
    }

    public final void setBlockCountColor(int BlockCountColor) {
        this.mBlockCountColor = BlockCountColor;
    }

    public final void setTagCountColor(int TagCountColor) {
        this.mTagCountColor = TagCountColor;
    }

    public final String getTagCountText() {
        return this.mTagCountText;
    }

    public final String getBlockCountText() {
        return this.mBlockCountText;
    }

    public final String getPhoneNumber() {
        return this.mPhoneNumber;
    }

    public final Uri getPicPath() {
        return this.mPicPath;
    }

    public final int getTagStatus() {
        return this.mTagStatus;
    }

    public final int getTagTimes() {
        return this.mTagTimes;
    }

    public final int getBlockCountColor() {
        return this.mBlockCountColor;
    }

    public final int getTagCountColor() {
        return this.mTagCountColor;
    }

    public final String getCallId() {
        return this.mCallId;
    }

    public final String getLocation() {
        return this.mLocation;
    }

    public final String getTagName() {
        return this.mTagName;
    }

    /**
     * Uri is immutable, so keeping the caller's reference shares no mutable state.
     */
    public final void setPicPath(Uri PicPath) {
        this.mPicPath = PicPath;
    }

    @Override
    public String toString() {
        // String concatenation renders unset references as "null" instead of throwing, so this
        // works on a freshly built instance.
        return "[mCallId=" + this.mCallId + ", mTagName=" + this.mTagName + ", mTagCountText=" + this.mTagCountText + ", mBlockCountText=" + this.mBlockCountText + ", mPhoneNumber=" + this.mPhoneNumber + ", mPicPath=" + this.mPicPath + ", mLocation=" + this.mLocation + ", mTagStatus=" + this.mTagStatus + ", mTagTimes=" + this.mTagTimes + ", mTagNameColor=" + this.mTagNameColor + ", mBlockCountColor=" + this.mBlockCountColor + ", mTagCountColor=" + this.mTagCountColor + "]";
    }
}
