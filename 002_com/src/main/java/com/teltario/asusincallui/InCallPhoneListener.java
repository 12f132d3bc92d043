/*
 * Callback contract for being handed the telecom Phone and told when it is cleared.
 */
package com.teltario.asusincallui;

import android.telecom.Phone;

public interface InCallPhoneListener {
    public void setPhone(Phone phone);
    public void clearPhone();
}
