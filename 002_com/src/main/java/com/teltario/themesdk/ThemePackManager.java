/*
 * Keeps one instance per module package name and loads that module's resources from a theme pack.
 * loadPack copies the pack's asset to the cache folder, decrypts it into the files folder, deletes
 * the cache copy and loads Resources from the result. Any failure throws before packResources is
 * assigned, so getPackResources keeps returning the last successful load.
 */
package com.teltario.themesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the resources that an installed theme pack holds for one app (the module). The pack's
 * APK carries the module as an encrypted APK in its assets, named by the app's package; it is
 * decrypted with the pack's key to "<pack>_<app>_decrypted.apk" in the app's files folder and
 * its resources are loaded from there.
 */
public class ThemePackManager {
    private static ThemePackManager sInstance;

    private final Context context;
    private final String modulePackageName;
    private Resources packResources;

    private ThemePackManager(Context context, String modulePackageName) {
        // The application context is held because the static instance outlives any single
        // activity.
        this.context = context.getApplicationContext();
        this.modulePackageName = modulePackageName;
    }

    public static synchronized ThemePackManager getInstance(Context context, String modulePackageName) {
        // Asking for a different module builds a fresh instance, so resources loaded for the
        // earlier module are no longer reachable through getInstance.
        if (sInstance == null || !sInstance.modulePackageName.equals(modulePackageName)) {
            sInstance = new ThemePackManager(context, modulePackageName);
        }
        return sInstance;
    }

    public void loadPack(String packPackageName, String key)
            throws IOException, PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // Throws NameNotFoundException when the pack is not installed, before any file is written.
        ApplicationInfo packInfo = packageManager.getApplicationInfo(packPackageName, 0);
        String decryptedPath = FileUtils.getFilePath(context,
                packPackageName + "_" + modulePackageName + "_decrypted.apk");
        File encryptedFile = new File(context.getCacheDir(),
                packPackageName + "_" + modulePackageName + "_encrypted.apk");

        ZipFile zipFile = ApkUtil.openZipFile(packInfo.sourceDir);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // For the module "com.example.app" the entry looked up is "assets/com.example.app".
            ZipEntry entry = zipFile.getEntry("assets/" + modulePackageName);
            if (entry == null) {
                throw new FileNotFoundException(modulePackageName + " is not in " + packPackageName);
            }
            inputStream = zipFile.getInputStream(entry);
            outputStream = new FileOutputStream(encryptedFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            // Closing happens in finally, so the zip and both streams are closed even when the
            // entry is missing or the copy fails.
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(outputStream);
            FileUtils.closeQuietly(zipFile);
        }

        boolean decrypted = ThemeDataCipher.decryptFile(key, encryptedFile.getAbsolutePath(),
                decryptedPath);
        // The encrypted copy is deleted whether or not decryption succeeded, so only the decrypted
        // APK is left on disk.
        encryptedFile.delete();
        if (!decrypted) {
            throw new IOException("Cannot decrypt " + modulePackageName + " of " + packPackageName);
        }
        // Reached only after decryption succeeds; this is the only place packResources changes.
        packResources = ApkUtil.loadResourcesFromApk(packageManager, decryptedPath);
    }

    /**
     * The resources of the last pack loaded, or null.
     */
    public Resources getPackResources() {
        return packResources;
    }
}
