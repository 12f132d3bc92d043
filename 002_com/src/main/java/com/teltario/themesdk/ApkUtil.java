/*
 * Reads data out of zip and APK archives: a text entry streamed from an open file descriptor, a
 * file under assets/ in a ZipFile, or a Resources object built from an uninstalled APK path. The
 * static methods do not depend on each other. openZipFile supplies the ZipFile that
 * readAssetFromZip reads from, and FileUtils does the text decoding and quiet closing.
 */
package com.teltario.themesdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ApkUtil {
    /**
     * Scans the entries in stream order and stops at the first whose name contains entryName, so a
     * partial path such as "theme.xml" matches "res/theme.xml". Returns the empty string when the
     * descriptor is null, nothing matches or an IOException occurs.
     */
    public static String readZipEntryFromDescriptor(ParcelFileDescriptor parcelFileDescriptor, String entryName, String encoding) {
        String result = "";
        FileDescriptor fileDescriptor = parcelFileDescriptor != null ? parcelFileDescriptor.getFileDescriptor() : null;
        if (fileDescriptor != null) {
            FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
            try {
                // Reads the first entry whose name contains the given text
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (nextEntry != null) {
                    if (nextEntry.getName().contains(entryName)) {
                        // The zip stream is positioned at this entry's data, so readString sees
                        // only this entry's bytes.
                        result = FileUtils.readString(zipInputStream, encoding);
                        break;
                    }
                    nextEntry = zipInputStream.getNextEntry();
                }
            } catch (IOException e) {
            } finally {
                FileUtils.closeQuietly(fileInputStream);
                FileUtils.closeQuietly(zipInputStream);
            }
        }
        return result;
    }

    /**
     * Checks up front so that an empty path raises IllegalArgumentException and a missing file
     * raises FileNotFoundException naming the path.
     */
    public static ZipFile openZipFile(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Empty zip file path");
        } else if (new File(path).exists()) {
            return new ZipFile(path);
        } else {
            throw new FileNotFoundException(path + " is not found");
        }
    }

    /**
     * Looks the asset up by its exact path under assets/, so "config.json" reads
     * "assets/config.json". The entry stream is closed here, but the ZipFile stays open for the
     * caller.
     */
    public static String readAssetFromZip(ZipFile zipFile, String assetName, String encoding) throws IOException {
        InputStream inputStream = null;
        try {
            ZipEntry entry = zipFile.getEntry("assets/" + assetName);
            if (entry == null) {
                throw new FileNotFoundException(assetName + "is not found");
            }
            inputStream = zipFile.getInputStream(entry);
            return FileUtils.readString(inputStream, encoding);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * getPackageArchiveInfo parses the file, and both source paths are pointed at it so that
     * PackageManager loads the resources from this APK. Returns null if the file is missing,
     * cannot be parsed, or the lookup throws.
     */
    public static Resources loadResourcesFromApk(PackageManager packageManager, String apkPath) {
        File file = new File(apkPath);
        if (file.exists()) {
            String absolutePath = file.getAbsolutePath();
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(absolutePath, 0);
            if (packageArchiveInfo != null) {
                ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                applicationInfo.sourceDir = absolutePath;
                applicationInfo.publicSourceDir = absolutePath;
                try {
                    return packageManager.getResourcesForApplication(applicationInfo);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
}
