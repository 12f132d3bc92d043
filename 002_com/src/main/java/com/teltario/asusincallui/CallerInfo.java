package com.teltario.asusincallui;

import android.net.Uri;

/**
 * The result of one caller lookup: the contacts provider's phone lookup, a remote directory or the
 * caller ID provider. Fields the source does not supply keep their defaults.
 */
public class CallerInfo {

    public String name;
    public String phoneNumber;
    public String normalizedNumber;
    /** The contact's id, or 0 when the number belongs to no contact. */
    public long contactIdOrZero;
    public String lookupKey;
    public Uri photoUri;
    public Uri photoThumbnailUri;
    public Uri contactRingtoneUri;
    public boolean shouldSendToVoicemail;
    public boolean contactStarred;
    public boolean isEnterpriseContact;
    /** The URI the lookup was made with. */
    public Uri contactRefUri;

    /** Caller ID provider: the number's location and tag. */
    public String location;
    public String tagName;
    /** True when the caller ID provider knows a name for the number. */
    public boolean isYellowPageInfo;

    @Override
    public String toString() {
        return "CallerInfo{name=" + Log.pii(name)
                + ", phoneNumber=" + Log.pii(phoneNumber)
                + ", contactIdOrZero=" + contactIdOrZero
                + ", lookupKey=" + lookupKey
                + ", photoUri=" + photoUri
                + ", isEnterpriseContact=" + isEnterpriseContact
                + ", isYellowPageInfo=" + isYellowPageInfo
                + "}";
    }
}
