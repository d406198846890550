/*
 * Estimates when a package was installed and reads the app's own version code through
 * PackageManager. getInstallDate asks two private lookups and keeps the first that produced a
 * date: the package's first-install timestamp, read by reflection, and otherwise the last-modified
 * time of its APK file. Every lookup failure becomes null (or 0 for the version code) instead of
 * an exception, so callers must handle a null date.
 */
package com.bririlix.zarbolmasal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

public class InstallDates {
    /**
     * Returns the first non-null argument given, or null if all arguments are null.
     */
    private static Date firstNonNull(Date... dates) {
        // Order is priority: the first argument wins even if a later one is also non-null.
        for (Date date : dates) {
            if (null != date) {
                return date;
            }
        }
        return null;
    }

    /**
     * Tries to read the first install time field through reflection.  Returns null if it is not
     * available.
     */
    private static Date getFirstInstallTime(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // The public field is looked up by name at runtime, so a platform without it lands in
            // NoSuchFieldException and returns null.
            Field field = PackageInfo.class.getField("firstInstallTime");
            long time = field.getLong(info);
            return new Date(time);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns the modification date of the APK file, or null if it is not available.
     */
    private static Date getApkModifiedDate(PackageManager pm, String packageName) {
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            File appFile = new File(appInfo.sourceDir);
            // The source directory path points at the APK; its modification time stands in for the
            // install time, and a missing file gives null.
            return (appFile.exists()) ? new Date(appFile.lastModified()) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Estimates the install date of the named package: the first install time if available,
     * otherwise the modification date of the APK file.
     */
    public static Date getInstallDate(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Both lookups always run, since Java evaluates every vararg before firstNonNull sees
        // them.
        return firstNonNull(
                getFirstInstallTime(pm, packageName),
                getApkModifiedDate(pm, packageName));
    }

    public static int getVersionCode(Context context){
        try {
            // Reads the version code of the calling app's own package, not of an arbitrary one.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A lookup failure yields 0, so callers cannot tell it apart from a real version code of
        // 0.
        return 0;
    }
}
