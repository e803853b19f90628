/*
 * Refreshes weather service credentials in the background: it derives a token from the server's
 * clock, then fetches an icon path prefix with that token, and saves both through WeatherHelper.
 * getToken must run before getPrefixicon because the latter reads the saved token back from
 * preferences. When the prefix request answers 401, the pair runs once more, guarded by
 * isPrefixRetried. The IWeatherInit listener always receives 0, so callers learn only that the
 * attempt ended, not whether it worked.
 */
package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.interfaces.IWeatherInit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class InitWeatherTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private IWeatherInit iWeatherInit;
    private SSLContext sslContext;
    /**
     * Limits the regenerate-and-retry path after a 401 to a single pass for this task instance.
     */
    private boolean isPrefixRetried;

    public InitWeatherTask(Context context, IWeatherInit iWeatherInit){
        this.context = context;
        this.iWeatherInit = iWeatherInit;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built in onPreExecute on the calling thread, so it exists before either background
        // request opens a connection.
        sslContext = Common.createSslContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            Common.log("InitWeatherTask called");
            // Each helper catches its own errors, so a failed token fetch still lets the prefix
            // request run with whatever token was saved earlier.
            getToken();
            getPrefixicon();

        }catch (Exception e){
            Common.exception(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(iWeatherInit != null){
            // Always 0, whether or not the token or the prefix was saved.
            iWeatherInit.responseWeatherInit(0);
        }
    }

    private void getToken(){
        try {
            URL url = new URL("https://support.portal.example/home/getservertime");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            con.setSSLSocketFactory(sslContext.getSocketFactory());
            int statusCode = con.getResponseCode();
            if(statusCode!= HttpsURLConnection.HTTP_OK) {
                return;
            }
            InputStream  in = con.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String temp;
            while ( (temp = reader.readLine()) != null)
                sb.append(temp);
            in.close();
            String response = sb.toString();
            Common.log(response);

            JSONObject json = new JSONObject(response);
            // The server time is split as "month/day/year hour:minute..." with a space between the
            // date and the time; a reply missing any of these parts throws an index error, which
            // is caught, and the saved token is left unchanged.
            String data = json.getString("data"); //serverTime
            String[] dateAndTime = data.split(" ");
            String date = dateAndTime[0];
            String time = dateAndTime[1];
            String[] dateParts = date.split("/");
            String month = dateParts[0];
            String day = dateParts[1];
            String year = dateParts[2];

            String[] timeParts = time.split(":");
            String hour = timeParts[0];

            // The hash input is year, month, day and hour joined with no separators, plus a fixed
            // suffix, so the token follows the server's hour; each field keeps whatever zero
            // padding the server sent.
            String md5 = WeatherHelper.getMD5Hash( year + month + day + hour + "YOUR_TOKEN_SALT");

            Common.log("token updated");

            WeatherHelper.saveToken(context, md5);

        }catch (Exception e){
            Common.exception(e);
        }
    }

    private void getPrefixicon(){
        try {

            String token = WeatherHelper.getToken(context);

            String urlStr = "https://support.portal.example/Home/GetPrefixPath?token=" + token + "&type=weather";
            Common.log(urlStr);
            URL url = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            con.setSSLSocketFactory(sslContext.getSocketFactory());
            int statusCode = con.getResponseCode();
            if(statusCode!= HttpsURLConnection.HTTP_OK) {
                return;
            }
            InputStream  in = con.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String temp;
            while ( (temp = reader.readLine()) != null)
                sb.append(temp);
            in.close();
            String response = sb.toString();
            Common.log(response);

            JSONObject json = new JSONObject(response);
            statusCode = json.getInt("status_code");
            // A 200 reply with a data field saves the prefix; a 200 reply without one leaves the
            // previous prefix in place.
            if(statusCode == 200 ) {
                if(json.has("data")) {
                    String data = json.getString("data");
                    WeatherHelper.savePrefix(context, data);
                }
            }else if(statusCode == 401 && !isPrefixRetried){
                isPrefixRetried = true;
                getToken();
                getPrefixicon();
            }
        }catch (Exception e){
            Common.exception(e);
        }
    }

}
