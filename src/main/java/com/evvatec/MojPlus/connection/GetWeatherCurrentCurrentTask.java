/*
 * Fetches current weather conditions on a background thread, either by stored coordinates or by
 * the stored region, from a token-authenticated HTTPS endpoint. doInBackground builds the URL from
 * values held by WeatherHelper and sends the request through an SSL context built at construction.
 * It saves the raw body with WeatherHelper.saveCurrentWeather and then reads the JSON status_code.
 * onPostExecute passes only that code to the IWeatherCurrent listener, so the weather itself
 * reaches callers through the saved copy, and the statusCode field carries the outcome from the
 * worker thread to the UI thread.
 */
package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.LocationHelper;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.interfaces.IWeatherCurrent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GetWeatherCurrentCurrentTask extends AsyncTask<LocationHelper, Void, String> {

    private Context context;
    private IWeatherCurrent iWeatherCurrent;
    private SSLContext sslContext;
    /**
     * Written in doInBackground and read in onPostExecute: the HTTP code on a non-200 reply, the
     * JSON status_code after a parsed reply, and 0 after any exception.
     */
    private int statusCode;

    public GetWeatherCurrentCurrentTask(Context context, IWeatherCurrent iWeatherCurrent){
        this.context = context;
        this.iWeatherCurrent = iWeatherCurrent;
        // Built once per task, so the request made by this instance uses this socket factory.
        sslContext = Common.createSslContext();
    }

    @Override
    protected String doInBackground(LocationHelper... locationHelpers) {
        String responseStr = null;

        try{
            int weatherSelection = WeatherHelper.getWeatherSelection(context);
            // Only the first location is used, and it is read even when the region branch runs, so
            // an empty varargs call throws and ends in the catch with status 0.
            LocationHelper locationHelper  = locationHelpers[0];
            String token = WeatherHelper.getToken(context);
            WeatherHelper.getPrefix(context);

            String urlStr;
            String key;
            // Any selection other than TYPE_LOCATION falls through to the lookup by encoded region
            // key.
            if(weatherSelection == WeatherHelper.TYPE_LOCATION) {
                urlStr = "https://support.portal.example/accuweather/GetCurrentConditionsByGeoposition?token=" + token + "&latitude=" + locationHelper.getLatitude() + "&longitude=" + locationHelper.getLongitude() + "&language=sl";
            }else{
                key = WeatherHelper.getRegionNameUrlEncoded(context);
                urlStr = "https://support.portal.example/accuweather/GetCurrentConditions?token=" + token + "&cityID=" + key + "&language=sl";
            }

            Common.log(urlStr);
            URL url = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            con.setSSLSocketFactory(sslContext.getSocketFactory());
            statusCode = con.getResponseCode();
            // A non-200 HTTP reply returns before anything is saved, leaving that HTTP code in
            // statusCode for the listener.
            if(statusCode!= HttpsURLConnection.HTTP_OK) {

                return null;
            }
            InputStream in = con.getInputStream();

            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String temp;
            while ( (temp = reader.readLine()) != null)
                sb.append(temp);
            in.close();
            String response = sb.toString();
            Common.log(response);

            responseStr = response;

            // The body is saved before JSON parsing, so a reply that later fails to parse is still
            // stored while the listener receives 0.
            WeatherHelper.saveCurrentWeather(context, responseStr );

            JSONObject json = new JSONObject(response);
            // Replaces the HTTP status with the service's own code from the body, which is what
            // the listener sees after a parsed reply.
            statusCode = json.getInt("status_code");
            if(statusCode == 200) {
                JSONObject data = json.getJSONObject("data");
                String iconLarge = data.getString("icon_large");
            }

        } catch (Exception e) {
            Common.exception(e);
            statusCode = 0;
            return null;
        }

        return responseStr;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            if (iWeatherCurrent != null) {
                // Only the status code is passed; the listener reads the weather data from what
                // saveCurrentWeather stored.
                iWeatherCurrent.responseWeatherCurrent(statusCode);

            }
        }catch (Exception e){
            Common.exception(e);
        }
    }

}
