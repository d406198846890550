package com.bririlix.zarbolmasal.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.bririlix.zarbolmasal.R;
import com.bririlix.zarbolmasal.AppUtils;
import com.bririlix.zarbolmasal.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class AppHelper {

    public static String downloadFile(Context context, String url_str, String dir) {
        return downloadFileVerified(context, url_str, dir, "");
    }

    public static String downloadFileVerified(Context context, String url_str, String dir, String md5) {
        try {
            URL url = new URL(url_str);
            File file = new File(url.getFile());

            String fileName = file.getName();
            String dirPath = "";
            if (AppUtils.hasWriteStoragePermission(context))
                dirPath = Environment.getExternalStorageDirectory() + dir;
            else
                dirPath = context.getFilesDir() + dir;
            File localFile = new File(dirPath);
            if (!localFile.exists())
                localFile.mkdirs();
            localFile = new File(localFile, fileName);
            if (FileMd5Utils.verifyMd5(md5, localFile)) // already downloaded and ok
                return localFile.getPath();

            try (FileOutputStream out = new FileOutputStream(localFile)) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.connect();
                try (InputStream is = conn.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {
                localFile.delete(); // no truncated file is left
                return null;
            }
            // a given checksum must match the new download too
            if (!TextUtils.isEmpty(md5) && !FileMd5Utils.verifyMd5(md5, localFile)) {
                localFile.delete();
                return null;
            }
            return localFile.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean ensureIdMarker(Context context, String cmpid) {
        String dirPath = "";
        if (AppUtils.hasWriteStoragePermission(context))
            dirPath = Environment.getExternalStorageDirectory() + "/.tmp/id/";
        else
            dirPath = context.getFilesDir() + "/.tmp/id/";
        File markerFile = new File(dirPath);
        if (!markerFile.exists())
            markerFile.mkdirs();
        markerFile = new File(dirPath + cmpid + ".i");
        if (!isInsideDir(new File(dirPath), markerFile))
            return false;
        if (markerFile != null && markerFile.exists())
            return true;
        try {
            markerFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static boolean checkIdMarker(Context context, String cmpid, boolean saveIfNotExists, boolean delete) {
        String dirPath = "";
        if (AppUtils.hasWriteStoragePermission(context))
            dirPath = Environment.getExternalStorageDirectory() + "/.tmp/id/";
        else
            dirPath = context.getFilesDir() + "/.tmp/id/";
        File markerFile = new File(dirPath);
        if (!markerFile.exists())
            markerFile.mkdirs();
        markerFile = new File(dirPath + cmpid + ".i");
        if (!isInsideDir(new File(dirPath), markerFile))
            return false;
        if (markerFile != null && markerFile.exists()) {
            if (delete)
                markerFile.delete();
            return true;
        }
        if (saveIfNotExists) {
            try {
                markerFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        if (packagename==null||packagename.length() <= 0)
            return false;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Bitmap loadRemoteIcon(Context context, String url) {
        Bitmap result = null;
        if (url.length() <= 5) {
            result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            return result;
        }
        try {
            URL iconUrl = new URL(url);
            URLConnection conn = iconUrl.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();

            InputStream in = conn.getInputStream();
            BufferedInputStream buf = new BufferedInputStream(in);
            Bitmap bitmap = BitmapFactory.decodeStream(buf);
            buf.close();
            in.close();

            Resources res = context.getResources();
            int iconHeight = (int) res.getDimension(R.dimen.notification_large_icon_height);
            int iconWidth = (int) res.getDimension(R.dimen.notification_large_icon_width);
            float newScaleX = (float) iconWidth / bitmap.getWidth();
            float newScaleY = (float) iconHeight / bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(newScaleX, newScaleY);

            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (Exception ex) {
            result = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
        return result;
    }

    public static int randomInRange(int min, int max) {
        if(min<0)
            min=0;
        if(min>=max)
            return min;
        Random r = new Random();
        return r.nextInt((max + 1) - min) + min;
    }

    public static boolean openUrl(Context context, String url, String packageName) {
        return openUrlWithPackage(context,url,packageName,false);
    }

    static boolean openUrlWithPackage(Context context, String url, String packageName, boolean failIfEmpty) {
        Intent intent = null;
        if (url != null && url.trim().length() > 3) {
            intent = new Intent(Intent.ACTION_VIEW);
            if (isPackageInstalled(context, packageName))
                intent.setPackage(packageName);
            intent.setData(Uri.parse(url));
        } else {
            if (failIfEmpty)
                return false;
            intent = new Intent(context, StartPageHolder.startPage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    static boolean installApk(Context context, String outputFile) {
        if (AppUtils.isTargetSdkLegacy()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://"+outputFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // On Android 7.x, allow file:// URIs to be passed to other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.logDebug("AAA", "outputFile=" + outputFile);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Uri apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(outputFile));
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // lets the installer read the content URI
            } else {
                intent.setDataAndType(Uri.fromFile(new File(outputFile)), "application/vnd.android.package-archive");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
