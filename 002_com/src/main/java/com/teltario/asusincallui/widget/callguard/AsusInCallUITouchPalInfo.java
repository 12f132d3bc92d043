/*
 * Extends AsusTouchPalInfo with display text for the tag and block counts and colors for the tag
 * name, block count and tag count, which CallGuardReceiver fills from broadcast extras.
 */
package com.teltario.asusincallui.widget.callguard;

import com.android.services.telephony.common.AsusTouchPalInfo;

public class AsusInCallUITouchPalInfo extends AsusTouchPalInfo {
    private static String LOG_TAG;
    private String mTagCountText;
    private String mBlockCountText;
    private int mTagNameColor;
    private int mBlockCountColor;
    private int mTagCountColor;
    
    static {
        AsusInCallUITouchPalInfo.LOG_TAG = "AsusInCallUITouchPalInfo";
    }
    
    /**
     * Colors start at -1 in this constructor; the copy constructor does not set them, so there
     * they stay at Java's default of 0 and the texts stay null.
     */
    public AsusInCallUITouchPalInfo() {
        super();
        this.mTagCountText = null;
        this.mBlockCountText = null;
        this.mTagNameColor = -1;
        this.mBlockCountColor = -1;
        this.mTagCountColor = -1;
    }
    
    /**
     * Copies the inherited tag and caller fields one by one; a null argument gives an object
     * holding only the superclass's defaults, and the added text and color fields are not copied,
     * since the argument type has none.
     */
    public AsusInCallUITouchPalInfo(final AsusTouchPalInfo touchpal) {
        super();
        if (touchpal != null) {
            this._number = touchpal._number;
            this._name = touchpal._name;
            this.tagType = touchpal.tagType;
            this.tagName = touchpal.tagName;
            this.photoUrl = touchpal.photoUrl;
            this.attribute = touchpal.attribute;
            this.tagTimes = touchpal.tagTimes;
            this.tagStatus = touchpal.tagStatus;
            this.isVip = touchpal.isVip;
            this.isVerified = touchpal.isVerified;
            this._photo = touchpal._photo;
        }
    }
    
    public String getTagCountText() {
        return this.mTagCountText;
    }
    
    public void setTagCountText(final String tagCountText) {
        this.mTagCountText = tagCountText;
    }
    
    public String getBlockCountText() {
        return this.mBlockCountText;
    }
    
    public void setBlockCountText(final String blockCountText) {
        this.mBlockCountText = blockCountText;
    }
    
    public int getTagNameColor() {
        return this.mTagNameColor;
    }
    
    public void setTagNameColor(final int tagNameColor) {
        this.mTagNameColor = tagNameColor;
    }
    
    public int getBlockCountColor() {
        return this.mBlockCountColor;
    }
    
    public void setBlockCountColor(final int blockCountColor) {
        this.mBlockCountColor = blockCountColor;
    }
    
    public int getTagCountColor() {
        return this.mTagCountColor;
    }
    
    public void setTagCountColor(final int tagCountColor) {
        this.mTagCountColor = tagCountColor;
    }
    
    @Override
    public String toString() {
        // Used for logging; it leaves out mBlockCountText, mBlockCountColor and _photo, so those
        // never appear in the output.
        return " _number=" + this._number + " _name=" + this._name + " tagType=" + this.tagType + " tagName="
                + this.tagName + " photoUrl=" + this.photoUrl + " attribute=" + this.attribute + " tagTimes="
                + this.tagTimes + " tagStatus=" + this.tagStatus + " isVip=" + this.isVip + " isVerified="
                + this.isVerified + " mTagCountText=" + this.mTagCountText + " mTagNameColor=" + this.mTagNameColor
                + " mTagCountColor=" + this.mTagCountColor;
    }
}
