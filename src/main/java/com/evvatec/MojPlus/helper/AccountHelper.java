/*
 * Keeps account data as entries of the private "MojPlusPrefs" SharedPreferences: a remember-me
 * flag, username and password, selected number, session cookie, usage, service plan, prepaid
 * balance, and one JSON document per account id. Each save writes with commit. Each getter returns
 * the stored value or a default (null or false), logging any exception through Common.exception
 * instead of throwing. getNadprijavaMobileNumbers, isNumberBlocked and isTID read the per-account
 * JSON back and scan its "MobileNumberAccounts" and "MobiAccounts" arrays. phoneNumberPretty is a
 * standalone formatter that groups characters in threes.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountHelper {

    public static String PASSWORD, USERNAME;

    /**
     * Key names for entries in "MojPlusPrefs". The "nadprijava" value is a prefix combined with an
     * account id, not a key on its own.
     */
    private static final String PREFS_MOBILE_USAGE = "mobileUsage";
    private static final String PREFS_NADPRIJAVA = "nadprijava";
    private static final String PREFS_PREPAID_BALANCE = "prepaidBalance";
    private static final String PREFS_SAVED_NUMBER = "savedNumber";
    private static final String PREFS_SERVICE_PLAN = "servicePlan";
    private static final String PREFS_SESSION_COOKIE = "sessionCookie";
    private static final String REMEBER_ME = "rememberMe";

    /**
     * This method and the username, password and cookie methods do not check context for null. A
     * null context throws inside the try and is only logged.
     */
    public static void saveRememberMe(Context context, boolean rememberMe) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(REMEBER_ME, rememberMe);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static boolean isRememberMe(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            // Defaults to false when the flag was never saved.
            return sharedPreferences.getBoolean(REMEBER_ME, false);
        } catch (Exception e) {
            Common.exception(e);
        }
        return false;
    }

    /**
     * Both values go into one editor and one commit, so they are written together. Passing null
     * for either clears that entry.
     */
    public static void saveUsernamePassword(Context context, String username, String password) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("username", username);
            editor.putString("password", password);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Returns null when no username was saved or when the read fails.
     */
    public static String getUsername(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString("username", null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    public static String getPassword(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString("password", null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    /**
     * A null number is ignored rather than clearing the stored one.
     */
    public static void saveSelectedNumber(Context context, String mobileNumber) {
        if (context == null || mobileNumber == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_SAVED_NUMBER, mobileNumber);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static String getSelectedNumber(Context context) {
        if (context == null) {
            return null;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString(PREFS_SAVED_NUMBER, null);
        } catch (Exception e) {
            Common.exception(e);
        }

        return null;
    }

    /**
     * A null cookie clears the entry, giving the same result as deleteTSsessionCookie.
     */
    public static void saveTSsessionCookie(Context context, String TSsessionCookie) {

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_SESSION_COOKIE, TSsessionCookie);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static String getTSsessionCookie(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString(PREFS_SESSION_COOKIE, null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    /**
     * Removes only the cookie key; every other entry is kept.
     */
    public static void deleteTSsessionCookie(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(PREFS_SESSION_COOKIE);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Usage, service plan and prepaid balance are kept as opaque strings. A null context or value
     * skips the write, so these savers can replace a stored value but never clear it.
     */
    public static void saveMobileUsage(Context context, String mobileUsage) {
        if (context == null || mobileUsage == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_MOBILE_USAGE, mobileUsage);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Returns null for a null context, a missing entry or a read failure.
     */
    public static String getMobileUsage(Context context) {
        if (context == null) {
            return null;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString(PREFS_MOBILE_USAGE, null);
        } catch (Exception e) {
            Common.exception(e);
        }

        return null;
    }

    public static void saveServicePlan(Context context, String servicePlan) {
        if (context == null || servicePlan == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_SERVICE_PLAN, servicePlan);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static String getServicePlan(Context context) {
        if (context == null) {
            return null;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString(PREFS_SERVICE_PLAN, null);
        } catch (Exception e) {
            Common.exception(e);
        }

        return null;
    }

    public static void savePrepaidBalance(Context context, String prepaidBalance) {
        if (context == null || prepaidBalance == null) {
            return;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREFS_PREPAID_BALANCE, prepaidBalance);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static String getPrepaidBalance(Context context) {
        if (context == null) {
            return null;
        }

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getString(PREFS_PREPAID_BALANCE, null);
        } catch (Exception e) {
            Common.exception(e);
        }

        return null;
    }

    /**
     * Trims the input, strips every space, then inserts a space before every third character: "
     * 123 45 6789" becomes "123456789" and then "123 456 789". Only the space character is
     * removed; other whitespace stays and counts toward the groups. Null gives an empty string.
     */
    public static String phoneNumberPretty(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }

        try {
            phoneNumber = phoneNumber.trim();
            phoneNumber = phoneNumber.replace(" ", "");
            StringBuffer phoneNumberPretty = new StringBuffer();
            for (int i = 0; i < phoneNumber.length(); i++) {
                // The i != 0 test prevents a leading space. A seven-character input gives "123 456
                // 7".
                if (i % 3 == 0 && i != 0) {
                    phoneNumberPretty.append(" ");
                }
                phoneNumberPretty.append(phoneNumber.charAt(i));
            }
            return phoneNumberPretty.toString();
        } catch (Exception e) {
            Common.exception(e);
        }

        return "";
    }


    /**
     * Stores the JSON under "nadprijava_" plus the account id, so each account has its own entry.
     * The json is not parsed here, and a null json clears the entry.
     */
    public static void saveNadprijava(Context context, String accountId, String json) {
        if (context == null || accountId == null) {
            return;
        }
        try {
            String PREF_NADPRIJAVA = PREFS_NADPRIJAVA + "_" + accountId;
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PREF_NADPRIJAVA, json);
            editor.commit();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    public static String getNadprijava(Context context, String accountId) {
        if (context == null || accountId == null) {
            return null;
        }

        try {
            String PREF_NADPRIJAVA = PREFS_NADPRIJAVA + "_" + accountId;
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0); // 0 - for private mode
            return sharedPreferences.getString(PREF_NADPRIJAVA, null);
        } catch (Exception e) {
            Common.exception(e);
        }
        return null;
    }

    /**
     * Parses the account's stored JSON and collects its MSISDN strings. Entries of
     * "MobileNumberAccounts" need only an "MSISDN" field, while entries of "MobiAccounts" also
     * need "Status". The result is empty when no JSON is stored, and duplicates across the two
     * arrays are kept.
     */
    public static ArrayList<String> getNadprijavaMobileNumbers(Context context, String accountId) {
        ArrayList<String> mobileNumbers = new ArrayList<String>();
        try {
            String nadprijava = AccountHelper.getNadprijava(context, accountId);
            if (nadprijava == null) {
                return mobileNumbers;
            }
            JSONObject objNadprijava = new JSONObject(nadprijava);
            if (objNadprijava.has("MobileNumberAccounts")) {
                JSONArray jsonArray = objNadprijava.getJSONArray("MobileNumberAccounts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objMSISDN = jsonArray.getJSONObject(i);
                    if (objMSISDN.has("MSISDN")) {
                        mobileNumbers.add(objMSISDN.getString("MSISDN"));
                    }
                }
            }
            if (objNadprijava.has("MobiAccounts")) {
                JSONArray jsonArray = objNadprijava.getJSONArray("MobiAccounts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objMSISDN = jsonArray.getJSONObject(i);
                    if (objMSISDN.has("MSISDN") && objMSISDN.has("Status")) {
                        mobileNumbers.add(objMSISDN.getString("MSISDN"));
                    }
                }
            }

        } catch (Exception e) {
            Common.exception(e);
        } finally {
            // Returning from finally hands back whatever was collected before a parse error.
            // Malformed JSON therefore gives a partial or empty list instead of an exception.
            return mobileNumbers;
        }
    }

    /**
     * The first entry whose MSISDN equals phoneNumber decides: Status 0 gives true, any other
     * status gives false. "MobileNumberAccounts" is searched before "MobiAccounts", so a match
     * there wins even if the other array lists the same number with another status. Entries
     * missing either field are skipped, and no match gives false.
     */
    public static boolean isNumberBlocked(Context context, String accountId, String phoneNumber) {
        try {
            // getNadprijava itself returns null for a null context or account id, so the check
            // below then returns false.
            String nadprijava = AccountHelper.getNadprijava(context, accountId);
            if (context == null || accountId == null || nadprijava == null || phoneNumber == null) {
                return false;
            }
            JSONObject objNadprijava = new JSONObject(nadprijava);

            if (objNadprijava.has("MobileNumberAccounts")) {

                JSONArray jsonArray = objNadprijava.getJSONArray("MobileNumberAccounts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objMSISDN = jsonArray.getJSONObject(i);
                    if (!objMSISDN.has("MSISDN") || !objMSISDN.has("Status")) {
                        continue;
                    }

                    String number = objMSISDN.getString("MSISDN");
                    // getInt throws when Status is neither a number nor a numeric string. The
                    // catch below logs it and the method returns false.
                    int status = objMSISDN.getInt("Status");
                    if (phoneNumber.equals(number)) {
                        if (status == 0) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
            }
            if (objNadprijava.has("MobiAccounts")) {

                JSONArray jsonArray = objNadprijava.getJSONArray("MobiAccounts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objMSISDN = jsonArray.getJSONObject(i);
                    if (!objMSISDN.has("MSISDN") || !objMSISDN.has("Status")) {
                        continue;
                    }

                    String number = objMSISDN.getString("MSISDN");
                    int status = objMSISDN.getInt("Status");
                    if (phoneNumber.equals(number)) {
                        if (status == 0) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
            }

            return false;

        } catch (Exception e) {
            Common.exception(e);
        }
        return false;
    }

    /**
     * Returns true when the account's JSON holds at least one entry across the two arrays
     * combined. For example, an empty "MobileNumberAccounts" plus one "MobiAccounts" entry counts
     * 1 and gives true. phoneNumber is only checked for null and is never compared with any entry.
     */
    public static boolean isTID(Context context, String accountId, String phoneNumber) {
        try {
            String nadprijava = AccountHelper.getNadprijava(context, accountId);
            if (context == null || accountId == null || nadprijava == null || phoneNumber == null) {
                return false;
            }
            JSONObject objNadprijava = new JSONObject(nadprijava);
            int count = 0;
            if (objNadprijava.has("MobileNumberAccounts")) {
                JSONArray jsonArray = objNadprijava.getJSONArray("MobileNumberAccounts");
                count += jsonArray.length();
            }
            if (objNadprijava.has("MobiAccounts")) {
                JSONArray jsonArray = objNadprijava.getJSONArray("MobiAccounts");
                count += jsonArray.length();
            }
            if (count >= 1) {
                return true;
            }

        } catch (Exception e) {
            Common.exception(e);
        }

        return false;
    }

}
