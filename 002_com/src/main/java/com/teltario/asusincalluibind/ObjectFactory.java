/*
 * Static factory whose two methods each take a Context and currently return null instead of an
 * Intent.
 */
package com.teltario.asusincalluibind;

import android.content.Context;
import android.content.Intent;

public class ObjectFactory {

    public static Intent getUiReadyBroadcastIntent(Context context) {
        return null;
    }

    public static Intent getCallStateButtonBroadcastIntent(Context context) {
        return null;
    }
}
