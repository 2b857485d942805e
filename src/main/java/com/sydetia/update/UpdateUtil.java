/*
 * Static helpers that fetch and parse the server's updates.xml, probe download sizes and keep
 * update settings in the default SharedPreferences. The server base URL comes from a user
 * preference or a system property. getServerUrl and updateFileSize build on that URL, and
 * getUpdateInfo feeds the XML to UpdateInfoHandler. Other preference keys track the downloaded
 * file's path with its size and modification time, the check period in days, and the last
 * notification time in seconds.
 */
package com.sydetia.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utilities for update.
 */
public class UpdateUtil {
    /**
     * Resolved once, when the class loads, from the external storage root at that moment.
     */
    public static final String PATH_SAVE_DIR = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/OSUpdate/";

    /** Get update info from url. */
    public static List<UpdateInfo> getUpdateInfo(String address) {
        log("get updates from: " + address);
        UpdateInfoHandler updateInfoHandler = new UpdateInfoHandler();
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "PacificHttpClient");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(20000);
            // A 404 is turned into an exception so it reaches the same catch and yields null;
            // other status codes go on to reading the body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("404 error!");
            }
            in = connection.getInputStream();
            // Parse the XML returned by the server
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            // Do not resolve external entities where the parser allows turning them off
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
            }
            reader.setContentHandler(updateInfoHandler);
            // Decodes the body as UTF-8 regardless of any charset the server declares.
            reader.parse(new InputSource(new InputStreamReader(in, "utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
            log("get updates error:" + e);
            // Null signals failure, unlike an empty list, which means the server answered with
            // nothing for this device; UpdateNotifyReceiver retries only on null.
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
            if (connection != null)
                connection.disconnect();
        }
        return updateInfoHandler.getUpdates();
    }

    /** Update file size for UpdateInfo. */
    public static void updateFileSize(final Context context, List<UpdateInfo> updates) {
        // Requests each file and takes only its Content-Length header. getContentLength returns -1
        // when the server omits that header. A failure leaves that update's size unchanged while
        // the loop continues.
        if (updates == null || updates.size() == 0)
            return;
        for (UpdateInfo update : updates) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(getDownloadUrl(context) + "/" + update.getFileName());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "PacificHttpClient");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(20000);
                update.setSize(connection.getContentLength());
            } catch (Exception e) {
                log("update updates error:" + e);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /** Handle size format. */
    public static String formatSize(float size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        // Example: 1536 gives "1.5 KB" and 500 gives "500 bytes"; the decimal separator follows
        // the default locale.
        if (size < kb) {
            return String.format("%d bytes", (int) size);
        } else if (size < mb) {
            return String.format("%.1f KB", size / kb);
        } else if (size < gb) {
            return String.format("%.1f MB", size / mb);
        } else {
            return String.format("%.1f GB", size / gb);
        }
    }

    public static String getServerUrl(final Context context) {
        String url = getDownloadUrl(context);
        if (url == null) {
            return null;
        }
        return url + "/updates.xml";
    }

    /** Get ota server url. */
    public static String getDownloadUrl(final Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "url_server", null);
        // A missing or whitespace-only preference falls back to the ro.sys.update_server system
        // property, and then to the built-in default.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            url = SystemProperties.get("ro.sys.update_server",
                    "http://ota.acme.example");

        } else if (url != null){
            url = url.trim();
            if (url.charAt(url.length()-1) == '/') {
                url = url.substring(0, url.length()-1);
            }
        }
        return url;
    }

    /** Save ota server url. */
    public static boolean saveDownloadUrl(final Context context, String url) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stored as given; trimming and slash removal happen on every read in getDownloadUrl.
        edit.putString("url_server", url);
        return edit.commit();
    }

    private static void log(String msg) {
        Log.d("UpdateUtil", msg);
    }

    /** Save update file path to preferences. */
    public static void saveUpdate(Context context, String path) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("update_path", path);
        // Size and modification time are captured now so that getUpdate can tell later whether the
        // file changed.
        edit.putLong("update_size", new File(path).length());
        edit.putLong("update_date", new File(path).lastModified());
        edit.commit();
    }

    /** Forget the saved update file. */
    public static void deleteUpdate(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.remove("update_path");
        edit.remove("update_size");
        edit.remove("update_date");
        edit.commit();
    }

    /** Get saved update file path.
       @return null if file modified by others. */
    public static String getUpdate(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String filepath = pref.getString("update_path", null);
        if (filepath != null) {
            File f = new File(filepath);
            // Both values must match the stored ones. A rewritten or replaced file changes at
            // least one of them and makes this return null.
            if (f.length() == pref.getLong("update_size", -1)
                    && f.lastModified() == pref.getLong("update_date", -1)) {
            } else {
                filepath = null;
            }
        }
        return filepath;
    }

    /** Get auto update period. */

    public static int getUpdatePeriod(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // The value is a count of days, since UpdateNotifyReceiver multiplies it by 86400. Without
        // a saved value, the peroid_def string resource is parsed as the default, so it must be a
        // decimal int.
        return pref.getInt("update_period",
                Integer.parseInt(res.getString(R.string.peroid_def, "0")));
    }

    /** Get the last time that update notification to user. */

    public static Long getLastUpdateNotifyDate(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Holds seconds since the epoch, as written by UpdateNotifyReceiver. It is 0 when never
        // set, which makes the first check pass whenever the period is nonzero.
        return pref.getLong("last_update_notify_time", 0);
    }

    public static void setUpdatePeriod(Context context, int period) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A period of 0 disables the automatic checks in UpdateNotifyReceiver.
        edit.putInt("update_period", period);
        edit.commit();
    }

    /** Save the update notification time. */
    public static void setLastUpdateNotifyDate(Context context, long date) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong("last_update_notify_time", date);
        edit.commit();
    }
}
