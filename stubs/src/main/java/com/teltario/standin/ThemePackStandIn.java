package com.teltario.standin;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a theme pack app and for the theme app that applies it. The pack's APK holds, as a
 * pack does, the in-call app's module under assets/com.teltario.asusincallui: an APK of the
 * theme's resources for the app (a background, drawable asus_incallui_image; built from
 * stubs/src/main/themepack and read from the class path), encrypted with the pack's key.
 * writeApk writes the pack's APK; apply sends the theme app's THEME_CHANGE broadcast for the pack.
 */
public class ThemePackStandIn {

    private static final String MODULE = "com.teltario.asusincallui";

    public final String packageName;
    public final String key;

    public ThemePackStandIn(String packageName, String key) {
        this.packageName = packageName;
        this.key = key;
    }

    /** Writes the pack's APK into the folder; returns it. */
    public File writeApk(File folder) throws IOException, GeneralSecurityException {
        File apk = new File(folder, packageName + ".apk");
        // The module is encrypted with AES/CBC: the key is the MD5 of the pack's key, the vector
        // the first half of the pack's key with '#' in its middle.
        String half = key.substring(0, key.length() / 2);
        byte[] iv = Arrays.copyOf(new StringBuilder(half).insert(half.length() / 2, '#').toString()
                .getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5")
                .digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        try (InputStream module = ThemePackStandIn.class.getResourceAsStream("/themepack-module.apk");
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + MODULE));
            CipherOutputStream out = new CipherOutputStream(zip, cipher);
            module.transferTo(out);
            out.close();
        }
        return apk;
    }

    /** The theme app applies the pack to the in-call app. */
    public void apply(Context context) {
        context.sendBroadcast(new Intent("com.teltario.themeapp.THEME_CHANGE")
                .putExtra("com.teltario.themeapp.extra.PACKAGE_NAME", packageName)
                .putStringArrayListExtra("com.teltario.themeapp.extra.MODULES", new ArrayList<>(Arrays.asList(MODULE)))
                .putExtra("com.teltario.themeapp.extra.PUBLIC_KEY", key));
    }
}
