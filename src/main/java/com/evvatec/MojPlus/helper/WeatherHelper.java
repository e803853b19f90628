/*
 * Stores and reads app settings in the private SharedPreferences file MojPlusPrefs through static
 * methods, each of which opens the file on every call. Each method passes any exception to
 * Common.exception and returns a default instead. The weather selection, region name, token,
 * prefix and first-time flag are plain key values. The two cached weather strings are saved
 * together with a save time and are returned only on the same calendar day. The class also
 * hex-encodes MD5 digests and merges a region forecast entry into the location entry of a Weather
 * list.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvatec.MojPlus.model.Weather;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

public class WeatherHelper {
	/**
	 * These values are stored under the weatherType key, and TYPE_LOCATION equals the 0 that
	 * getWeatherSelection returns when nothing was saved.
	 */
	public static final int TYPE_LOCATION = 0;
	public static final int TYPE_REGION = 1;
	
	/**
	 * Every key below lives in this one preferences file, so key strings within this class must
	 * stay distinct or they overwrite each other.
	 */
	private static final String PREF_NAME = "MojPlusPrefs";
	
	private static final String TYPE = "weatherType";
	private static final String REGION_NAME = "regionName";
	private static final String CURRENT_WEATHER = "currentWeather";
	private static final String WEATHER_INFO = "weatherInfo";
	private static final String KEY_TOKEN = "keyToken";
	private static final String KEY_PREFIX = "keyPrefix";
	private static final String KEY_FIRST_TIME = "keyFirstTime";

	
	private static final String KEY_WEATHER_CURRENT = "keyWeatherCurrent";
	/**
	 * These hold the millisecond save times of the two cached strings, which the getters compare
	 * with today's date.
	 */
	private static final String KEY_WEATHER_CURRENT_TIMESTAMP = "keyWeatherCurrentTimestamp";
	private static final String KEY_WEATHER_INFO_TIMESTAMP = "keyWeatherInfoTimestamp";
	
	public static void saveWeatherSelection(Context c, int selection) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(TYPE, selection);
			// commit writes synchronously on the calling thread, and its boolean success result is
			// ignored here.
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}

	public static int getWeatherSelection(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			int type = sharedPref.getInt(TYPE, 0);

			return type;
		} catch (Exception e) {
			Common.exception(e);
		}
		
		// This is reached only when reading the preferences throws, and 0 means the same as
		// TYPE_LOCATION.
		return 0;
	}
	
	public static void saveRegionName(Context c, String name) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(REGION_NAME, name);
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}
	
	public static String getRegionName(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String regionName = sharedPref.getString(REGION_NAME, "");

			return regionName;
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return "";
	}
	
	public static String getRegionNameUrlEncoded(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			String regionName = sharedPref.getString(REGION_NAME, "");
			// Form-encodes the name as UTF-8 for a query string, so "Old Town" becomes "Old+Town"
			// and a missing name stays an empty string.
			regionName = URLEncoder.encode(regionName, "utf-8");

			return regionName;
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return "";
	}
	
	public static void saveCurrentWeather(Context c, String weather) {
		// A null string is skipped rather than stored, so the earlier value and its timestamp stay
		// in place.
		if(c == null || weather == null) return;
		
		try {
			// The save time is written in the same commit as the string, so a reader can tell
			// which day the value belongs to.
			long timestamp = System.currentTimeMillis();
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(CURRENT_WEATHER, weather);
			editor.putLong(KEY_WEATHER_CURRENT_TIMESTAMP, timestamp);
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}
	
	public static String getCurrentWeather(Context c) {
		if(c == null) return null;
		
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// The default of -1 means nothing was ever saved, so there is no cached string to
			// return.
			long timestampSaved = sharedPref.getLong(KEY_WEATHER_CURRENT_TIMESTAMP, -1);
			if(timestampSaved <= 0) return null;
			
			// Only year, month and day are compared, in the device's default time zone, so the
			// cache expires at local midnight rather than 24 hours after saving. For example, a
			// value saved at 23:50 and read at 00:10 the next day returns null.
			Calendar calendarSaved = Calendar.getInstance();
			calendarSaved.setTimeInMillis(timestampSaved);
			int yearSaved = calendarSaved.get(Calendar.YEAR);
			int monthSaved = calendarSaved.get(Calendar.MONTH);
			int daySaved = calendarSaved.get(Calendar.DAY_OF_MONTH);
	
			Calendar calendarNow = Calendar.getInstance();
			int yearNow = calendarNow.get(Calendar.YEAR);
			int monthNow = calendarNow.get(Calendar.MONTH);
			int dayNow = calendarNow.get(Calendar.DAY_OF_MONTH);
	
			if (yearNow == yearSaved && monthNow == monthSaved && dayNow == daySaved) {
				return sharedPref.getString(CURRENT_WEATHER, null);
			}
		} catch (Exception e) {
			Common.exception(e);
		}
			
		return null;
	}
	
	public static void saveWeatherInfo(Context c, String weatherInfo) {
		// Follows the same rules as saveCurrentWeather but uses separate keys, so the two caches
		// are saved and expire independently.
		if(c == null || weatherInfo == null) return;
		
		try {
			long timestamp = System.currentTimeMillis();
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(WEATHER_INFO, weatherInfo);
			editor.putLong(KEY_WEATHER_INFO_TIMESTAMP, timestamp);
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}
	
	/**
	 * Returns the cached info only when it was saved on today's local date, in the same way as
	 * getCurrentWeather, and returns null otherwise.
	 */
	public static String getWeatherInfo(Context c) {
		if(c == null) return null;
		
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			long timestampSaved = sharedPref.getLong(KEY_WEATHER_INFO_TIMESTAMP, -1);
			if(timestampSaved <= 0) return null;
			
			Calendar calendarSaved = Calendar.getInstance();
			calendarSaved.setTimeInMillis(timestampSaved);
			int yearSaved = calendarSaved.get(Calendar.YEAR);
			int monthSaved = calendarSaved.get(Calendar.MONTH);
			int daySaved = calendarSaved.get(Calendar.DAY_OF_MONTH);
	
			Calendar calendarNow = Calendar.getInstance();
			int yearNow = calendarNow.get(Calendar.YEAR);
			int monthNow = calendarNow.get(Calendar.MONTH);
			int dayNow = calendarNow.get(Calendar.DAY_OF_MONTH);
	
			if (yearNow == yearSaved && monthNow == monthSaved && dayNow == daySaved) {
				return sharedPref.getString(WEATHER_INFO, null);
			}
		} catch (Exception e) {
			Common.exception(e);
		}
			
		return null;
	}
	
	/**
	 * Returns the MD5 digest of s as 32 lowercase hex characters. If hashing throws, including
	 * when s is null, it returns an empty string.
	 */
	public static String getMD5Hash(String s) {
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input gives the same hash
			// only where that charset is the same.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF maps the signed byte to 0..255, so byte -1 gives "ff" rather
				// than the sign-extended "ffffffff".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				// Pads single digits with a leading zero, so byte 10 gives "0a" and every byte
				// adds exactly two characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Common.exception(e);
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return "";
	}
	
	/**
	 * Works in place on the list. It takes the first type-0 entry and the first type-1 entry whose
	 * date equals that entry's date. It copies that type-1 entry's min and max degrees into the
	 * type-0 entry, then removes the type-1 entry from the list.
	 */
	public static void rearangeWeatherArray(List<Weather> arr) {
		try {
			long timestamp = System.currentTimeMillis();
			DateHelper.getDate(timestamp);

			Weather objectLocation = null;
			for (int i = 0; i < arr.size(); i++) {
				Weather weather = arr.get(i);

				// Only the first entry with type 0 is used, even when several exist.
				if (weather.getType() == 0) {
					objectLocation = weather;
					break;
				}
			}
			
			for (int i = 0; i < arr.size(); i++) {
				Weather weather = arr.get(i);

				if (weather.getType() == 1) {
					if (objectLocation.getDate().equals(weather.getDate())) {
						objectLocation.setDegreeMin(weather.getDegreeMin());
						objectLocation.setDegreeMax(weather.getDegreeMax());

						// The loop ends right after the removal, so the shifted indexes are never
						// visited and at most one entry is removed.
						arr.remove(i);
						break;
					}
				}
			}
		} catch (Exception e) {
			Common.exception(e);
		}
	}
	
	public static void saveToken(Context c, String token) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(KEY_TOKEN, token);
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}

	public static String getToken(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// Returns null when no token has been saved.
			String token = sharedPref.getString(KEY_TOKEN, null);
			return token;
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return null;
	}
	
	public static void savePrefix(Context c, String prefix) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(KEY_PREFIX, prefix);
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}

	public static String getPrefix(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// Returns null when no prefix has been saved.
			String prefix = sharedPref.getString(KEY_PREFIX, null);
			return prefix;
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return null;
	}
	
	public static void saveFirstTime(Context c, boolean firstTime) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(KEY_FIRST_TIME, firstTime);
			editor.commit();
		} catch (Exception e) {
			Common.exception(e);
		}
	}

	public static boolean isFirstTime(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// Defaults to true while no value is stored, so the flag reads as first time until
			// saveFirstTime writes a value.
			boolean firstTime = sharedPref.getBoolean(KEY_FIRST_TIME, true);
			return firstTime;
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return true;
	}
}
