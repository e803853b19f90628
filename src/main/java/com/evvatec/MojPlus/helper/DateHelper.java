/*
 * Static helpers that turn epoch-millisecond timestamps, RSS-style date strings and Calendar
 * values into display text. They use the default time zone and locale unless a format sets its
 * own. Three methods share one English RSS pattern. transformRssDate, getDateTask and
 * dateTaskAlert build day-and-month text through getMonthsInSlo. Most methods wrap their work in a
 * try block that passes any exception to Common.exception and returns the value they started with:
 * null for getDateTest, getDate and getDateFromRssDate, 0 for getMilisFromRssDate, and an empty
 * string for the other string methods.
 */
package com.evvatec.MojPlus.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

    /**
     * Uses the default locale's short month name, a 24-hour clock and seconds. Day 3 at 14:05:09
     * gives "03 Mar <year> 14:05:09" under an English locale.
     */
    public static String getDateTest(long timestamp) {
        String text = null;
        try {
            Date date = new Date(timestamp);
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            formatter.setTimeZone(TimeZone.getDefault());
            text = formatter.format(date);
        } catch (Exception e) {
            Common.exception(e);
        }
        return text;
    }

    /**
     * Neither day nor month is zero-padded, and a space follows each dot. Day 3 of the third month
     * gives "3. 3. " followed by the four-digit year.
     */
    public static String getDate(long timestamp) {
        String text = null;
        try {
            Date date = new Date(timestamp);
            DateFormat formatter = new SimpleDateFormat("d. M. yyyy");
            formatter.setTimeZone(TimeZone.getDefault());
            text = formatter.format(date);
        } catch (Exception e) {
            Common.exception(e);
        }
        return text;
    }

    /**
     * Expects text like "Tue, 05 Mar <year> 14:05:09 GMT". The English locale lets the day and
     * month abbreviations parse whatever the device locale is. The parsed instant is read back in
     * the default time zone, so a late-evening feed time can fall on the next local day. "05 Mar"
     * gives DATE 5 and MONTH 2, so the result is "5. marec".
     */
    public static String transformRssDate(String date) {
        String date_String = "";
        try {
            DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            Date d = formatter.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(d.getTime());
            date_String = "" + calendar.get(Calendar.DATE) + ". " + getMonthsInSlo(calendar.get(Calendar.MONTH));
        } catch (Exception e) {
            Common.exception(e);
        }
        return date_String;
    }

    /**
     * Uses the same pattern as transformRssDate and returns epoch milliseconds, or 0 when the text
     * does not parse.
     */
    public static long getMilisFromRssDate(String date) {
        long lDate = 0;
        try {
            DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            Date d = formatter.parse(date);
            lDate = d.getTime();
        } catch (Exception e) {
            Common.exception(e);
        }
        return lDate;
    }

    /**
     * Returns null when the text does not match the pattern, so callers must check before using
     * the Date.
     */
    public static Date getDateFromRssDate(String date) {
        Date d = null;
        try {
            DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            d = formatter.parse(date);
        } catch (Exception e) {
            Common.exception(e);
        }
        return d;
    }

    /**
     * Calendar.MONTH is zero-based, which is the index getMonthsInSlo expects. A timestamp on the
     * 12th of the ninth month gives MONTH 8, so the result is "12. september".
     */
    public static String getDateTask(long timestamp) {
        String date_String = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            date_String = "" + calendar.get(Calendar.DATE) + ". " + getMonthsInSlo(calendar.get(Calendar.MONTH));
        } catch (Exception e) {
            Common.exception(e);
        }
        return date_String;
    }

    /**
     * Hours and minutes are both zero-padded on a 24-hour clock, so 9:05 in the evening gives
     * "21:05".
     */
    public static String getTimeTask(long timestamp) {
        String text = "";
        try {
            Date date = new Date(timestamp);
            DateFormat formatter = new SimpleDateFormat("HH:mm");
            formatter.setTimeZone(TimeZone.getDefault());
            text = formatter.format(date);
        } catch (Exception e) {
            Common.exception(e);
        }
        return text;
    }

    /**
     * Returns only the day-of-month of the last day of the current week. The week starts on the
     * default locale's first weekday.
     */
    public static int getLastDayOfWeek() {
        Calendar dateFrom = (Calendar) Calendar.getInstance().clone();
        // Moves back to the first weekday. With Monday first (2) on a Thursday (5), this adds -3,
        // and on a Sunday (1) -6.
        dateFrom.add(Calendar.DAY_OF_WEEK, -((dateFrom.get(Calendar.DAY_OF_WEEK) - dateFrom.getFirstDayOfWeek() + 7) % 7));

        Calendar dateTo = (Calendar) dateFrom.clone();
        // add normalises across month and year ends. With Monday first, a Thursday on the 30th of
        // a 31-day month moves back to Monday the 27th. Adding 6 then gives the 2nd of the next
        // month, so the method returns 2.
        dateTo.add(Calendar.DAY_OF_YEAR, 6);
        Common.log("tt3" + dateTo.toString());
        return dateTo.get(Calendar.DATE);
    }

    /**
     * Expects text like "<year>-03-05T23:30:00Z". The Z is matched as a literal, so the zone comes
     * from setTimeZone, not from the text. The output uses the default zone, so that input prints
     * as "5.3.<year>" under UTC and "6.3.<year>" in any zone an hour or more ahead. The output has
     * no spaces and no zero padding.
     */
    public static String getPrepaidDate(String date) {
        String text = "";
        try {
            Common.log("date:" + date);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date parsedDate = formatter.parse(date);
            SimpleDateFormat outputFormatter = new SimpleDateFormat("d.M.yyyy");
            text = outputFormatter.format(parsedDate);
        } catch (Exception e) {
            Common.exception(e);
        }
        return text;
    }

    /**
     * Hours are not padded, minutes are: 9 and 5 give "9:05".
     */
    public static String getRecentCallTimestamp(long timestamp) {
        String text = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);

            int year = calendar.get(Calendar.YEAR);
            int date = calendar.get(Calendar.DATE);
            // Adding 1 turns the zero-based Calendar month into the number shown in the text. The
            // current and yesterday months read below stay zero-based.
            int month = calendar.get(Calendar.MONTH) + 1;
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            int currentYear, currentDate, currentMonth;
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            currentDate = Calendar.getInstance().get(Calendar.DATE);
            currentMonth = Calendar.getInstance().get(Calendar.MONTH);

            calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int yearY = calendar.get(Calendar.YEAR);
            int dateY = calendar.get(Calendar.DAY_OF_MONTH);
            int monthY = calendar.get(Calendar.MONTH);
            Common.log("yesterday:" + yearY + "-" + monthY + "-" + dateY);

            // Two spaces separate date and time, and day and month are not padded. Day 5 of month
            // 3 at 9:05 gives "5. 3. <year>  9:05".
            text = date + ". " + month + ". " + year + "  " + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
        } catch (Exception e) {
            Common.exception(e);
        }
        return text;
    }

    /**
     * Reads fields in whatever time zone the caller's Calendar carries. Unlike
     * getRecentCallTimestamp, both hour and minute are padded to two digits: day 5, month index 2,
     * 9:05 gives "5. marec <year> ob 09:05".
     */
    public static String dateTaskAlert(Calendar calendar) {
        String date = "";
        try {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DATE);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            date = date + dayOfMonth + ". " + getMonthsInSlo(month) + " " + year;
            date = date + " ob ";
            if (hourOfDay < 10) {
                date = date + "0" + hourOfDay;
            } else {
                date = date + hourOfDay;
            }
            date = date + ":";
            if (minute < 10) {
                date = date + "0" + minute;
            } else {
                date = date + minute;
            }

        } catch (Exception e) {
            Common.exception(e);
        }
        return date;
    }

    // Monday-first day index: 1 = Monday ... 7 = Sunday
    public static String getDayInSlo(int dayOfWeek) {
        String day = "";
        // Calendar.DAY_OF_WEEK counts Sunday as 1, so its values must go to getDayInSlo2 instead.
        // Any value outside 1 to 7 returns an empty string.
        switch (dayOfWeek) {
            case 1:
                day = "PON";
                break;
            case 2:
                day = "TOR";
                break;
            case 3:
                day = "SRE";
                break;
            case 4:
                day = "ČET";
                break;
            case 5:
                day = "PET";
                break;
            case 6:
                day = "SOB";
                break;
            case 7:
                day = "NED";
                break;
        }
        return day;
    }

    /**
     * Takes Calendar.DAY_OF_WEEK values directly, from Sunday as 1 to Saturday as 7. It returns
     * the same abbreviations as getDayInSlo, and any other value gives an empty string.
     */
    public static String getDayInSlo2(int dayOfWeek) {
        String day = "";
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                day = "NED";
                break;
            case Calendar.MONDAY:
                day = "PON";
                break;
            case Calendar.TUESDAY:
                day = "TOR";
                break;
            case Calendar.WEDNESDAY:
                day = "SRE";
                break;
            case Calendar.THURSDAY:
                day = "ČET";
                break;
            case Calendar.FRIDAY:
                day = "PET";
                break;
            case Calendar.SATURDAY:
                day = "SOB";
                break;
        }
        return day;
    }

    /**
     * The index is zero-based, matching Calendar.MONTH: 0 gives "januar" and 11 "december". A
     * one-based month number gives the next month's name, and any value outside 0 to 11 gives an
     * empty string.
     */
    public static String getMonthsInSlo(int month) {
        String name = "";
        switch (month) {
            case 0:
                name = "januar";
                break;
            case 1:
                name = "februar";
                break;
            case 2:
                name = "marec";
                break;
            case 3:
                name = "april";
                break;
            case 4:
                name = "maj";
                break;
            case 5:
                name = "junij";
                break;
            case 6:
                name = "julij";
                break;
            case 7:
                name = "avgust";
                break;
            case 8:
                name = "september";
                break;
            case 9:
                name = "oktober";
                break;
            case 10:
                name = "november";
                break;
            case 11:
                name = "december";
                break;
        }
        return name;
    }

    /**
     * Gives the three-letter forms, with the same zero-based index and the same empty result
     * outside 0 to 11 as getMonthsInSlo.
     */
    public static String getMonthsInSloShort(int month) {
        String name = "";
        switch (month) {
            case 0:
                name = "jan";
                break;
            case 1:
                name = "feb";
                break;
            case 2:
                name = "mar";
                break;
            case 3:
                name = "apr";
                break;
            case 4:
                name = "maj";
                break;
            case 5:
                name = "jun";
                break;
            case 6:
                name = "jul";
                break;
            case 7:
                name = "avg";
                break;
            case 8:
                name = "sep";
                break;
            case 9:
                name = "okt";
                break;
            case 10:
                name = "nov";
                break;
            case 11:
                name = "dec";
                break;
        }
        return name;
    }
}
