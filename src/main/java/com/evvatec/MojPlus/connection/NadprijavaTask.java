/*
 * Downloads a Base64-encoded profile from the account server with the saved session cookie,
 * decodes it as UTF-8 and saves it under the current username through
 * AccountHelper.saveNadprijava. doInBackground returns SUCCESS, ERROR_UNKNOWN or null.
 * onPostExecute reduces these to SUCCESS or ERROR for the INadprijava listener. A missing cookie,
 * a non-200 reply or a body that fails to decode ends without saving.
 */
package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.interfaces.INadprijava;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NadprijavaTask  extends AsyncTask<Void,Void,Integer> {
    private Context context;
    private INadprijava iNadprijava;

    private String result;
    /**
     * Reset to ERROR_UNKNOWN on each run, then holds the HTTP status, which is only logged here.
     */
    private int statusHttp;
    private HttpURLConnection urlConnection;
    private ArrayList<String> usersMobileNumber;

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    /**
     * Private, so the listener never sees it; onPostExecute turns it into ERROR.
     */
    private static final int ERROR_UNKNOWN = -1;
    
    public NadprijavaTask(Context context, INadprijava iNadprijava){
        this.context = context;
        this.iNadprijava = iNadprijava;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {

            statusHttp = ERROR_UNKNOWN;

            usersMobileNumber = new ArrayList<>();
            String sessionCookie =   AccountHelper.getTSsessionCookie(context);
            if(sessionCookie== null){
                // Without a cookie no request is made and the listener receives ERROR.
                return ERROR_UNKNOWN;
            }

            Common.log("https://account.operator.example/nadprijava_profile.aspx");
            URL url = new URL("https://account.operator.example/nadprijava_profile.aspx");
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            urlConnection.setRequestProperty("Cookie", sessionCookie );
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            statusHttp = urlConnection.getResponseCode();
            Common.log("statusCodeW1:" + statusHttp);

            if(statusHttp != HttpURLConnection.HTTP_OK) {
                Common.log("HTTP status not OK:" + urlConnection.getResponseCode()+ " msg:" + urlConnection.getResponseMessage());
                return ERROR_UNKNOWN;
            }

            InputStream in = urlConnection.getInputStream();

            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String temp;
            // readLine drops line breaks, so a Base64 body split over several lines is joined into
            // one string before decoding.
            while ( (temp = reader.readLine()) != null)
                sb.append(temp);
            in.close();
            String response = sb.toString();
            Common.log("w1:naprijava:" + response);

            if(response != null) {
                // Flag 0 is Base64.DEFAULT; input that is not valid Base64 throws
                // IllegalArgumentException, which the catch handles, so the task returns null and
                // the listener receives ERROR.
                byte[] decodedBytes = Base64.decode(response, 0);
                String naprijavaDecoded = new String( decodedBytes, "UTF-8" );
                Common.log("naprijavaDecoded:" + naprijavaDecoded);
                // Keyed by the in-memory AccountHelper.USERNAME, so that must already be set for
                // the data to land under the right user.
                AccountHelper.saveNadprijava(context, AccountHelper.USERNAME, naprijavaDecoded);
            }
            return SUCCESS;
        }catch (Exception e){
            Common.exception(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if(iNadprijava != null){
            // Anything other than an explicit SUCCESS, including null from an exception and
            // ERROR_UNKNOWN, is reported as ERROR.
            iNadprijava.responseNadprijava(integer != null && integer == SUCCESS ? SUCCESS : ERROR);
        }
    }
}
