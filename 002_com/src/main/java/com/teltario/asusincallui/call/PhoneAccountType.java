/*
 * Lists which account a call uses; isSim is true only for the two SIM slots.
 */
package com.teltario.asusincallui.call;

/**
 * Call account type
 */
public enum PhoneAccountType {
    WAITING_FOR_ACCOUNT,
    SIM1,
    SIM2,
    SIP,
    UNDEFINED_TYPE;

    public final boolean isSim() {
        return this == SIM1 || this == SIM2;
    }
}
