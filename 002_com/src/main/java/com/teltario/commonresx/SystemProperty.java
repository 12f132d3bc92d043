/*
 * Reads the SKU build property, trying the vendor key first and falling back to the second key
 * when the vendor value is empty. Lookup runs the getprop shell command on SDK levels above 26 and
 * otherwise calls the hidden SystemProperties.get through reflection, and any exception leaves the
 * supplied default.
 */
package com.teltario.commonresx;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SystemProperty {


    private static String vendorSkuKey = "ro.vendor.build.asus.sku";
    private static String skuKey = "ro.build.asus.sku";


    private static String getProperty(String property, String defaultValue) {
        String value = defaultValue;
        int sdkVer = Build.VERSION.SDK_INT;
        try{
            if (sdkVer > 26) {
                Process p = Runtime.getRuntime().exec("getprop " + property);
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                try {
                    // Only the first output line is used; if getprop prints nothing, readLine
                    // returns null, the trim throws, and the catch keeps the default.
                    value = input.readLine().trim();
                } finally {
                    // The finally destroys the process and closes all three of its streams whether
                    // or not the read succeeded.
                    p.destroy();
                    input.close();
                    p.getOutputStream().close();
                    p.getErrorStream().close();
                }
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Object instance = c.newInstance();
                value = (String) c.getMethod("get", String.class, String.class).invoke(instance, property, defaultValue);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }


    static String getSku(){
        String sku=getProperty(vendorSkuKey, "");
        if(TextUtils.isEmpty(sku)){
            sku=getProperty(skuKey,"");
        }
        return sku;
    }

}
