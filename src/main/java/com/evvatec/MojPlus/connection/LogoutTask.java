/*
 * Ends the user's session: when a session cookie is saved, a background request sends it to the
 * logout URL, then stored credentials and the cookie are cleared and the ILogout listener is
 * notified. The static logout entry point takes the network path only on Wi-Fi; otherwise it
 * clears local data at once and notifies directly. In every path, local data is cleared and the
 * listener notified, whatever the server replied.
 */
package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.interfaces.ILogout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogoutTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private ILogout iLogout;

    public LogoutTask(Context context, ILogout iLogout){
        this.context = context;
        this.iLogout = iLogout;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String sessionCookie = AccountHelper.getTSsessionCookie(context);
            // With no saved cookie there is no server session to end, but onPostExecute still
            // clears local data and notifies.
            if(sessionCookie== null){
                Common.log("sessionCookie = null");
                return null;
            }
            Common.log("sessionCookie present");

            URL url = new URL("https://login.operator.example/sso/UI/Logout");
            Common.log("https://login.operator.example/sso/UI/Logout");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);

            connection.setRequestProperty("Cookie", sessionCookie);

            // Caching is turned off so the request reaches the server instead of being answered
            // from a stored response; setDefaultUseCaches also changes the default for connections
            // opened later.
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);

            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Common.log("HTTP status not OK:" + connection.getResponseCode() + " msg:" + connection.getResponseMessage());
                return null;
            }
            InputStream in = connection.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String temp;
            while ( (temp = reader.readLine()) != null)
                sb.append(temp);
            in.close();
            // The body is read and logged only and has no effect on the outcome.
            String response = sb.toString();
            Common.log(response);

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs after the request whatever its result, so a failed server logout still signs the
        // user out locally.
        cleanSavedData(context);
        if(iLogout != null){
            iLogout.logoutDidFinish();
        }
    }

    public static void logout(Context context, ILogout iLogout){

        // Off Wi-Fi no request is sent, so the server session is left as it is while local data is
        // cleared.
        if( Common.isWifiConnected(context)){
            new LogoutTask(context, iLogout).execute();
        }else{
            cleanSavedData(context);
            if(iLogout != null){
                iLogout.logoutDidFinish();
            }
        }
    }

    /**
     * Public and static so it works without a task; it clears the in-memory username and password
     * as well as their saved copies, turns remember-me off and deletes the session cookie.
     */
    public static void cleanSavedData(Context context){
        AccountHelper.USERNAME = null;
        AccountHelper.PASSWORD = null;
        AccountHelper.saveUsernamePassword(context, null, null);
        AccountHelper.saveRememberMe(context, false);
        AccountHelper.deleteTSsessionCookie(context);
    }


}
