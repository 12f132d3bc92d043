// Stand-in for Google Play services' FreezableUtils (play-services-basement). Play services'
// data buffers are only valid until released, and freezing copies their entries out. The
// stand-in's entries are plain objects that stay valid, so freezing copies them into a list.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {

    private FreezableUtils() {
    }

    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> list = new ArrayList<>();
        for (T entry : iterable) {
            list.add(entry);
        }
        return list;
    }
}
