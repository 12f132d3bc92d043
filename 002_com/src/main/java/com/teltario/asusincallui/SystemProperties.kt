/*
 * Reads an Android system property by running getprop and taking the first output line, trimmed.
 * Any exception returns the caller's default. getInt parses that value and falls back to its
 * default.
 */
package com.teltario.asusincallui

import java.io.BufferedReader
import java.io.InputStreamReader

object SystemProperties {
    @JvmStatic
    fun get(property: String, default: String?): String? = try {
        val p = Runtime.getRuntime().exec(arrayOf("getprop", property))
        val stdInput = BufferedReader(InputStreamReader(p.inputStream))
        try {
            // With no output line, readLine gives null and !! throws, so the default is returned.
            val value = stdInput.readLine()!!.trim()
            value
        } finally {
            stdInput.close()
            p.destroy()
            // Waits for the destroyed process to exit after its output is closed.
            p.waitFor()
        }
    } catch (e: Exception) {
        Log.warning("SystemProperties", "get: Can not access property $property")
        default
    }

    @JvmStatic
    fun getInt(key: String, i: Int): Int = get(key, "$i")?.toIntOrNull() ?: i

}
