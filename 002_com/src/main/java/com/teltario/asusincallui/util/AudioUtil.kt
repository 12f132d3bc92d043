/*
 * Compares two Bluetooth device collections by equal size and by every device of the second
 * appearing in the first.
 */
package com.teltario.asusincallui.util

import android.bluetooth.BluetoothDevice

object AudioUtil {

    @JvmStatic
    fun haveSameDevices(
        devices1: Collection<BluetoothDevice?>,
        devices2: Collection<BluetoothDevice?>
    ): Boolean {
        return devices1.size == devices2.size && devices1.containsAll(devices2)
    }

}
