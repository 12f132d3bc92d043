/*
 * Holds a dialled number and its subscription id as the identity of an entry, plus mutable contact
 * details, and carries all of it across a Parcel. Only number and subId are in the primary
 * constructor, so the data-class equals, hashCode and copy use just those two fields and ignore
 * the contact fields.
 */
package com.teltario.asusincallui.ivr

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

data class IvrNumber(
    val number: String,
    val subId: Long
) : Parcelable {

    var timestamp: Long = 0
    var contact: Boolean = false
    var contactId: Long = 0
    var lookupKey: String? = null
    var displayName: String? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A null number string
     * becomes an empty one.
     */
    constructor(source: Parcel) : this(
        number = source.readString() ?: "",
        subId = source.readLong()
    ) {
        timestamp = source.readLong()
        contact = source.readInt() == 1
        contactId = source.readLong()
        lookupKey = source.readString()
        displayName = source.readString()
    }

    /**
     * For example, number 555 with subId 2 gives "555*2".
     */
    val key: String
        get() = "$number*$subId"

    /**
     * Copies every field except the two identity values, so an entry with the same number and
     * subId can take over another's contact details.
     */
    fun copyFrom(other: IvrNumber) {
        timestamp = other.timestamp
        contact = other.contact
        contactId = other.contactId
        lookupKey = other.lookupKey
        displayName = other.displayName
    }

    override fun toString(): String {
        return if (TextUtils.isEmpty(displayName)) {
            number
        } else {
            "$number ($displayName)"
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(number)
        dest.writeLong(subId)
        dest.writeLong(timestamp)
        dest.writeInt(if (contact) 1 else 0)
        dest.writeLong(contactId)
        dest.writeString(lookupKey)
        dest.writeString(displayName)
    }

    companion object CREATOR : Parcelable.Creator<IvrNumber> {
        override fun createFromParcel(parcel: Parcel): IvrNumber {
            return IvrNumber(parcel)
        }

        override fun newArray(size: Int): Array<IvrNumber?> {
            return arrayOfNulls(size)
        }
    }
}
