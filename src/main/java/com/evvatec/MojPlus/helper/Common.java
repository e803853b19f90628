/*
 * Gathers static helpers used across the app: connectivity checks, toasts and logging, intents
 * that open a browser, dialer or SMS app, URL query building, unit conversion, and two flags in
 * "MojPlusPrefs". Logging and the debug toast are gated by the DEBUG constant, which is false, so
 * log and toast do nothing, while exception always writes to the error log. call records each
 * outgoing call through DBHandler before starting it.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evvatec.MojPlus.model.PhoneCall;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;

public class Common {

    /**
     * Compile-time switch for log and toast. With false both are no-ops, though messages passed to
     * log are still built before being discarded.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "Common";

    public static boolean INSTRUCTION_MODE = false;
    public static boolean INSTRUCTION_MODE_CLOSE = false;
    public static boolean INSTRUCTION_MODE_SECOND = false;

    // Check for internet connection
    public static boolean isWifiConnected(Context context) {
        // Returns true if Wi-Fi, mobile SUPL or mobile data reports a connection, checked in that
        // order. getNetworkInfo gives null for a type the device lacks, and any exception yields
        // false.
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo suplNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_SUPL);
            NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else if (suplNetwork != null && suplNetwork.isConnected()) {
                return true;
            } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void toastForUser(Context context, String msg) {
        if (context == null || msg == null) {
            return;
        }

        // Shows for the long duration regardless of DEBUG, unlike toast.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }


    // Retrieve image name from url address
    public static String getImageNameFromUrlAddress(String urlAddress) {
        if (urlAddress == null) {
            return null;
        }

        // split drops trailing empty strings, so "a/b/" gives "b", and a string without "/" is
        // returned whole.
        String[] urlParts = urlAddress.split("/");
        return urlParts[urlParts.length - 1];
    }

    // Open Browser
    public static void openBrowser(Context context, String url) {
        try {
            if (context == null || url == null || url.isEmpty()) {
                return;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            exception(e);
        }
    }

    public static void toast(Context context, String message) {
        final int duration = Toast.LENGTH_LONG;
        if (DEBUG) {
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * Always logs at error level under the "Common" tag, writing only the exception's toString and
     * no stack trace. A null argument is logged with a fixed message.
     */
    public static void exception(Exception exception) {
        if (exception == null) {
            Log.e(TAG, "exception je null");
        } else {
            Log.e(TAG, exception.toString());
        }
    }

    public static void log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void call(Context context, String callNumber) {
        log("calling:" + callNumber);

        if (context == null || callNumber == null || callNumber.isEmpty()) {
            return;
        }

        // The call is stored as type 1 with the current time before the dialer starts. It is
        // therefore recorded even when startActivity fails, for example when ACTION_CALL is
        // refused for lack of the call permission.
        PhoneCall call = new PhoneCall();
        call.setNumber(callNumber);
        call.setCallType(1);
        call.setTimestamp(System.currentTimeMillis());
        DBHandler dbHandler = DBHandler.getInstance(context);
        dbHandler.addPhoneCall(call);

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callNumber));
        try {
            context.startActivity(callIntent);
        } catch (Exception e) {
            exception(e);
        }
    }

    public static void sendSms(Context context, String mobileNumber) {
        if (context == null || mobileNumber == null || mobileNumber.isEmpty()) {
            return;
        }

        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:" + mobileNumber));
            context.startActivity(smsIntent);
        } catch (Exception e) {
            exception(e);
        }
    }

    /**
     * Joins the pairs as key=value with "&" between them, each side URL-encoded as UTF-8: [("a","1
     * 2"),("b","x&y")] gives "a=1+2&b=x%26y". An empty list gives an empty string, and a null key
     * or value throws NullPointerException.
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
        }

        return result.toString();
    }

    public static boolean isNumberMobile(String phoneNumber) {
        // Null or empty input counts as mobile; otherwise only the five listed prefixes return
        // true.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return true;
        }

        if (phoneNumber.startsWith("031") || phoneNumber.startsWith("041") || phoneNumber.startsWith("051")
                || phoneNumber.startsWith("070") || phoneNumber.startsWith("040")) {
            return true;

        } else {
            return false;
        }
    }

    public static String getPhoneNumber() {
        return "041000000";
    }

    /**
     * Returns null after logging when TLS setup fails.
     */
    public static SSLContext createSslContext() {
        try {
            // default trust managers validate the server certificate chain
            SSLContext sslContext;

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            return sslContext;
        } catch (Exception e) {
            exception(e);
        }
        return null;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 is the pixels-per-dp factor: at 480 dpi, 10 dp gives 30 px.
        // convertPixelsToDp divides by the same factor.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    /**
     * Returns the default display's width in pixels as reported by Display.getSize.
     */
    public static int getScreenWidth(AppCompatActivity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return width;
    }

    /**
     * Checks characters start through start + count - 1 for a line break. An index past the end
     * throws inside the loop, which is logged, and the method gives false.
     */
    public static boolean isNewLine(CharSequence s, int start, int count){

        int end = start + count;
        try {
            for (int i = start; i < end; i++){
                if (s.charAt(i) == '\n'){
                    return true;
                }
            }
        } catch (Exception e){
            exception(e);
        }

        return false;
    }

    public static void saveIsFirstTimeInstructions(Context context, boolean firstTime) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isFirstTimeInstructions", firstTime);
            editor.commit();
        } catch (Exception e) {
            exception(e);
        }
    }

    /**
     * Defaults to true until saveIsFirstTimeInstructions stores false, so a fresh install reports
     * first time.
     */
    public static boolean isFirstTime(Context context){
        try{
            SharedPreferences sharedPreferences = context.getSharedPreferences("MojPlusPrefs", 0);
            return sharedPreferences.getBoolean("isFirstTimeInstructions", true);
        } catch (Exception e){
            exception(e);
        }
        return true;
    }


    /**
     * Reads the stream line by line to its end, joining the lines without separators into a local
     * string.
     */
    public static void printStream(InputStream is) {
        BufferedReader br;
        String content = "";
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                content = content.concat(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
