/*
 * Static helpers for time arithmetic on yyyyMMddHHmmss stamps and Date values, clock strings for
 * display, a full reset of stored account and catalog state, and a Base64 shape check.
 * clearPreferences ties several of them together: it wipes the preference keys, the stores and the
 * database tables, then calls deleteEpgFile to remove the downloaded guide. No formatter is shared
 * between calls, because each method builds its own.
 */
package com.synolix.xciptw.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.synolix.xciptw.database.AccountStore;
import com.synolix.xciptw.database.ApiClient;
import com.synolix.xciptw.database.CacheStore;
import com.synolix.xciptw.database.CategoryDatabase;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Removes the guide file that EPGJobService's download writes to this same path. If no file
     * exists, nothing happens.
     */
    public static void deleteEpgFile() {

        File epgFile = new File("/data/data/" + Config.PACKAGE_NAME + "/epg.xml");

        if (epgFile.exists()) {
            epgFile.delete();
        }
    }

    /**
     * Parses both stamps with the 14-digit pattern. Returns "larger" when the first is later,
     * "smaller" when it is earlier, and "d1d2" when both fall on the same second.
     */
    public static String compareDateStrings(String dateStr1, String dateStr2) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(dateStr1);
            d2 = format.parse(dateStr2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // several comparison operators
        if (d1.after(d2)) {
            return "larger";
        } else if (d1.before(d2)) {
            return "smaller";
        } else {
            return "d1d2";
        }
    }

    /**
     * Returns the minutes from date1 to date2 as a time of day, with whole days dropped. A
     * negative gap is read as crossing midnight: with HH:mm values 23:00 and 01:00 it becomes 60 +
     * 60 = 120. A ParseException makes it return 0.
     */
    public static int minutesBetween(Date date1, Date date2) {

        try {

            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            long difference = date2.getTime() - date1.getTime();
            long millisInDay = 24 * 60 * 60 * 1000;

            if (difference < 0) {

                // Wrapped across midnight: the time to "24:00" from date1, plus the time from "00:00"
                // to date2.
                Date dateMax = format.parse("24:00");
                Date dateMin = format.parse("00:00");

                // The lenient parser rolls "24:00" over to midnight of the next day, so dateMax
                // minus dateMin is exactly one day.
                difference = (dateMax.getTime() - date1.getTime()) + (date2.getTime() - dateMin.getTime());
            }

            // drop whole days, keeping only the time-of-day difference
            difference = difference - (millisInDay * (int) (difference / millisInDay));

            // Example: a 26-hour gap keeps 2 hours after the whole day is dropped, so hours is 2,
            // minutes is 0, and the result is 120.
            int hours = (int) (difference / (60 * 60 * 1000));
            int minutes = (int) (difference - (hours * 60 * 60 * 1000)) / (1000 * 60);

            minutes = (hours * 60) + minutes;

            return minutes;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Cuts the last four digits (minutes and seconds) and appends "0000", so a stamp taken at
     * 14:35:27 ends in 140000.
     */
    public static String currentHourStamp() {

        DateFormat dfDateTimeNow = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String currentTime = dfDateTimeNow.format(date).toString();

        String hourPrefix = currentTime.substring(0, currentTime.length() - 4);
        currentTime = hourPrefix + "0000";

        return currentTime;
    }

    /**
     * Full weekday, short month, day, and a 12-hour clock with an AM/PM marker, in the default
     * locale and time zone.
     */
    public static String currentDisplayDate() {

        DateFormat dfDateTimeNow = new SimpleDateFormat("EEEE, MMM dd, hh:mm:ss a");
        Date date = new Date();
        return dfDateTimeNow.format(date).toString();
    }

    /**
     * Returns the app to a signed-out state. Removing epg_manual_download means EPGJobService
     * starts no sync until a manual download is recorded again.
     */
    public static void clearPreferences(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);

        AccountStore accountStore = new AccountStore(context);
        CategoryDatabase database = new CategoryDatabase(context);
        CacheStore cacheStore = new CacheStore(context);
        ApiClient apiClient = new ApiClient(context);

        SharedPreferences.Editor Ed = prefs.edit();

        Ed.remove("streamUrl").commit();
        Ed.remove("streamFormat").commit();
        Ed.remove("timezone").commit();
        Ed.remove("message").commit();
        Ed.remove("is_trial").commit();
        Ed.remove("max_connections").commit();
        Ed.remove("exp_date").commit();
        Ed.remove("status_acc").commit();
        Ed.remove("appname").commit();
        Ed.remove("appkey").commit();
        Ed.remove("customerid").commit();
        Ed.remove("expire").commit();
        Ed.remove("status_app").commit();
        Ed.remove("support_email").commit();
        Ed.remove("support_phone").commit();
        Ed.remove("portal").commit();
        Ed.remove("portal2").commit();
        Ed.remove("portal3").commit();
        Ed.remove("timeShiftHR").commit();
        Ed.remove("timeShiftMin").commit();

        // Once a manual download is recorded again, the missing epg_dl_time makes EPGJobService
        // start its chain at once, without any elapsed-time check.
        Ed.remove("tvvodseries_dl_time").commit();
        Ed.remove("epg_dl_time").commit();
        Ed.remove("epg_manual_download").commit();
        Ed.remove("epg_dl_to_db_time").commit();
        Ed.remove("cat_filter_dl_time").commit();

        Ed.apply();

        accountStore.clear();
        database.clearAllTables();
        cacheStore.clear();
        apiClient.clear();

        deleteEpgFile();
    }

    /**
     * True when the whole string has the shape of padded Base64: groups of four characters from
     * A-Z, a-z, 0-9, + and /, where the last group may end in one or two "=". The anchors make
     * find() test the entire string, so "abcd" matches, while "abc" and any text with a space do
     * not.
     */
    public static boolean isBase64Encoded(final String arg)
    {
        final String regex =
                "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
        final Pattern patt = Pattern.compile(regex);
        final Matcher matcher = patt.matcher(arg);

        if(matcher.find()){
            Log.d("XCIPTV_TAG", "Password is Encrypted");
            return true;
        }else{
            Log.d("XCIPTV_TAG", "Password is Not Encrypted");
            return false;
        }
    }
}
