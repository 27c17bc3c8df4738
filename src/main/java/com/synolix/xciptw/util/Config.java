package com.synolix.xciptw.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Settings of this build and the state the screens share, all static, plus small helpers for
 * dates, EPG times and text. Programme times are "yyyyMMddHHmmss", as in XMLTV.
 */
public class Config {

    // ------------------------------------------------------------------------------------------------------------- //
    // Build settings
    // ------------------------------------------------------------------------------------------------------------- //

    /** Name of the SharedPreferences file and of the app's data folder /data/data/PACKAGE_NAME. */
    public static final String PACKAGE_NAME = "com.synolix.xciptw";

    /** Base of the vendor API (ApiIPTV.php is appended); must end with "/". */
    public static String API_URL = "http://127.0.0.1:18080/";

    public static String appName = "IPTV Player";
    public static String appVersion = "Version 1.0";
    public static String versionLabel = "Version";

    /** Placeholders that are no key: the vendor API checks neither. */
    public static String appKey = "none";
    public static String licenseKey = "000000000000";

    /** "no": no custom branding, so the footer logo is hidden and the filters refresh. */
    public static String customBranding = "no";
    public static String footerLogoFlag = "no";

    /** "yes": log in with the saved account's own server. */
    public static String useServer = "yes";

    public static String USER_AGENT = "IPTVPlayer";

    // ------------------------------------------------------------------------------------------------------------- //
    // State shared by the screens
    // ------------------------------------------------------------------------------------------------------------- //

    /** Section being browsed or played: TV, FAV, VOD, SERIES, CATCHUP or RADIO. */
    public static String STREAM_TYPE = "TV";

    /** "EXO" or "IJK", mirror of the "whichplayer" pref. */
    public static String WHICH_PLAYER = "EXO";

    public static int RESIZE_MODE = 0;

    /** "locked" when parental control is on (pref "pc_lock"). */
    public static String PARENTAL_LOCK = "unlocked";

    /** Replaced by the "parental_contorl" pref once a password has been set. */
    public static String parentalPassword = "0000";

    public static int selectedCategoryPosition = 0;

    /** 1 while an update screen runs its downloads. */
    public static int backgroundTaskState = 0;

    /** 1 while EPGJobService runs its refresh chain. */
    public static int syncStatus = 0;

    /** Category being played, and the lists the players page through. */
    public static String CAT_NAME = "";
    public static JSONArray LIVE_STREAMS_JSON = new JSONArray();
    public static JSONArray STREAMS_JSON = new JSONArray();
    public static JSONArray CATEGORIES_JSON = new JSONArray();

    // ------------------------------------------------------------------------------------------------------------- //
    // Helpers
    // ------------------------------------------------------------------------------------------------------------- //

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /** Stores the value in the "flag" pref. */
    public static void setFlag(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("flag", value);
        editor.apply();
    }

    /** Whole days from stored to now. For example, 7 days and 5 hours gives 7. */
    public static int dayDifference(Date stored, Date now) {
        return (int) ((now.getTime() - stored.getTime()) / (24 * 60 * 60 * 1000L));
    }

    /** URL-encodes a query parameter value (UTF-8). */
    public static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /** The panel's exp_date (Unix seconds) as a date, for example "Dec 31, 2030". */
    public static String formatExpiryDate(String unixSeconds) {
        Date date = new Date(Long.parseLong(unixSeconds) * 1000L);
        return new SimpleDateFormat("MMM dd, yyyy").format(date);
    }

    /**
     * With "yes", stores in timeShiftHR / timeShiftMin the device zone's offset against the panel's
     * "timezone" pref, in the form the time-shift dialog saves: hours cut toward zero and the rest
     * in signed minutes (-1 h 30 min is "-1" and "-30"). No panel zone means no shift.
     */
    public static void applyAutoTimeShift(Context context, String auto) {
        if (auto.equals("yes")) {
            SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
            TimeZone deviceZone = TimeZone.getDefault();
            String panelZoneId = prefs.getString("timezone", "");
            TimeZone panelZone = panelZoneId.equals("") ? deviceZone : TimeZone.getTimeZone(panelZoneId);

            long now = System.currentTimeMillis();
            int minutes = (deviceZone.getOffset(now) - panelZone.getOffset(now)) / (60 * 1000);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("timeShiftHR", String.valueOf(minutes / 60));
            editor.putString("timeShiftMin", String.valueOf(minutes % 60));
            editor.apply();
        }
    }

    /** The hour stamp the given number of hours from now, for example "20240106140000". */
    public static String hourStampAfter(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(calendar.getTime());
        return stamp.substring(0, stamp.length() - 4) + "0000";
    }

    /**
     * Moves a programme time by hours and minutes. Only the first 14 digits are read, so an XMLTV
     * offset such as " +0000" is dropped. Text that is not a time is returned as it is.
     */
    public static String shiftTime(String time, int hours, int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(time));
            calendar.add(Calendar.HOUR_OF_DAY, hours);
            calendar.add(Calendar.MINUTE, minutes);
            return format.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    /** A programme time as clock text, for example "20240105143000" gives "14:30". */
    public static String formatTime(String time) {
        try {
            Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
            return new SimpleDateFormat("HH:mm").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    /** Seconds as clock text: 75 gives "01:15", 3725 gives "1:02:05". */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }

    /** The panel's short-EPG texts are Base64 (UTF-8). */
    public static String decodeText(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
