/*
 * Downloads images over HTTP into folders under the app's private files directory, and skips the
 * network when the target file already exists, so the saved files serve as a cache. All three
 * download methods follow the same steps: build the local path, open the connection, and copy the
 * body in 4096-byte chunks, but only on status 200. On any exception they delete the partly
 * written file, then close the streams and disconnect. Errors are logged through Common and never
 * thrown to the caller.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Image {
    //vreme
    public static final int TYPE_ICON_CURRENT_SMALL = 0;
    public static final int TYPE_ICON_CURRENT_LARGE = 1;
    public static final int TYPE_ICON_WEATHER_CONDITION_SMALL = 3;
    //novice
    public static final int TYPE_ICON_NEWS_SIOL = 4;
    public static final int TYPE_ICON_NEWS_SINIOR = 5;

    /**
     * Works out a local path and a remote URL from the type, then downloads only if the local file
     * is missing. It returns at once when the base URL or the name is null or empty.
     */
    public static void downloadWeather(Context context, int type, String urlPartBase, String imageName) {
        if (urlPartBase == null || urlPartBase.isEmpty() || imageName == null || imageName.isEmpty())
            return;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        File file = null;
        try {
            String path = null;
            String urlPartFull = null;
            switch (type) {
                case TYPE_ICON_CURRENT_SMALL: {
                    File fileDir = new File(context.getFilesDir().getAbsolutePath() + "/icon_small");
                    if (!fileDir.exists() || !fileDir.isDirectory())
                        fileDir.mkdir();
                    // imageName needs at least a folder segment and a file segment. For
                    // "x/day/3.png" the file is stored as icon_small/3.png and fetched from base +
                    // "/day/3.png". With a single segment, index length-2 is -1 and throws; the
                    // generic catch only logs that.
                    String[] segments = imageName.split("/");
                    String folder = segments[segments.length - 2];
                    String name = segments[segments.length - 1];
                    path = fileDir.getAbsolutePath() + "/" + name;
                    urlPartFull = urlPartBase + "/" + folder + "/" + name;
                    break;
                }
                case TYPE_ICON_CURRENT_LARGE: {
                    // Same split as the small icon but stored under icon_large, so one file name
                    // can exist in both sizes without overwriting.
                    File fileDir = new File(context.getFilesDir().getAbsolutePath() + "/icon_large");
                    if (!fileDir.exists() || !fileDir.isDirectory())
                        fileDir.mkdir();
                    String[] segments = imageName.split("/");
                    String folder = segments[segments.length - 2];
                    String name = segments[segments.length - 1];
                    path = fileDir.getAbsolutePath() + "/" + name;
                    urlPartFull = urlPartBase + "/" + folder + "/" + name;
                    break;
                }
                // Here imageName is a bare code without an extension: "12" becomes
                // icon_small/12.png locally and base + "/100x60/12.png" remotely. This case shares
                // the icon_small folder with TYPE_ICON_CURRENT_SMALL.
                case TYPE_ICON_WEATHER_CONDITION_SMALL: {
                    File fileDir = new File(context.getFilesDir().getAbsolutePath() + "/icon_small");
                    if (!fileDir.exists() || !fileDir.isDirectory())
                        fileDir.mkdir();
                    String name = imageName;
                    path = fileDir.getAbsolutePath() + "/" + name + ".png";
                    urlPartFull = urlPartBase + "/100x60/" + name + ".png";
                    break;
                }
            }
            Common.log(urlPartFull);
            // For an unknown type, path is still null and new File(null) throws
            // NullPointerException, which the generic catch logs.
            file = new File(path);
            // An existing file counts as complete and is never downloaded again. This is why a
            // partial file must be deleted when a download fails.
            if (file.exists())
                return;
            urlConnection = (HttpURLConnection) new URL(urlPartFull).openConnection();
            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            // getResponseCode sends the request. Any status other than 200 leaves nothing on disk,
            // because the output stream, and so the file, is only created inside this branch.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                is = urlConnection.getInputStream();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int n = - 1;
                while((n = is.read(buffer)) != -1)
                    os.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            // os is non-null only after FileOutputStream has created the file. Deleting here
            // removes a truncated download that the exists check would otherwise treat as cached.
            // Both catch blocks do the same thing.
            if (os != null) file.delete();
            Common.exception(e);
        } catch (Exception e) {
            if (os != null) file.delete();
            Common.exception(e);
        } finally {
            // This runs after success, after failure and after the early return on an existing
            // file. Close errors are ignored so the connection is still released.
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {}
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /*
        Downloads news feed image
     */
    public static void downloadNews(Context context, int type, String url) {
        if (context == null || url == null)
            return;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        File file = null;
        try {
            // The local file name comes from Common.getImageNameFromUrlAddress, and the given url
            // is fetched unchanged. The type only picks the folder, news_siol or news_sinior.
            String imageName = Common.getImageNameFromUrlAddress(url);
            String poitToFile = null;
            switch (type) {
                case TYPE_ICON_NEWS_SIOL: {
                    File fileDir = new File(context.getFilesDir().getAbsolutePath() + "/news_siol");
                    if (!fileDir.exists() || !fileDir.isDirectory())
                        fileDir.mkdir();
                    poitToFile = fileDir.getAbsolutePath() + "/" + imageName;
                    break;
                }
                case TYPE_ICON_NEWS_SINIOR: {
                    File fileDir = new File(context.getFilesDir().getAbsolutePath() + "/news_sinior");
                    if (!fileDir.exists() || !fileDir.isDirectory())
                        fileDir.mkdir();
                    poitToFile = fileDir.getAbsolutePath() + "/" + imageName;
                    break;
                }
            }
            Common.log(url);
            file = new File(poitToFile);
            if (file.exists()) {
                Common.log("Image exists:" + file.getAbsolutePath());
                return;
            }
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                is = urlConnection.getInputStream();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int n = - 1;
                while ((n = is.read(buffer)) != -1)
                    os.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            if (os != null) file.delete();
            Common.exception(e);
        } catch (Exception e) {
            if (os != null) file.delete();
            Common.exception(e);
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {}
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Same cache-then-download steps with a single fixed folder, other_apps_icon, so there is no
     * type switch here.
     */
    public static void downloadOtherAppIcon(Context context, String url) {
        if (context == null || url == null)
            return;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        File file = null;
        try {
            String imageName = Common.getImageNameFromUrlAddress(url);
            String poitToFile = null;
            File fileDir = new File(context.getFilesDir().getAbsolutePath() + "/other_apps_icon");
            if (!fileDir.exists() || !fileDir.isDirectory())
                fileDir.mkdir();
            poitToFile = fileDir.getAbsolutePath() + "/" + imageName;
            Common.log(url);
            file = new File(poitToFile);
            if (file.exists()) {
                Common.log("Image exists:" + file.getAbsolutePath());
                return;
            }
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                is = urlConnection.getInputStream();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int n = - 1;
                while ((n = is.read(buffer)) != -1)
                    os.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            if (os != null) file.delete();
            Common.exception(e);
        } catch (Exception e) {
            if (os != null) file.delete();
            Common.exception(e);
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {}
            if (urlConnection != null) urlConnection.disconnect();
        }
    }
}
