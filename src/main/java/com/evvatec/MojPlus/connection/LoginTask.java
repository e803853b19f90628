/*
 * Signs a user in to a single sign-on server in two HTTPS steps and keeps the resulting session
 * cookie. loginFirst sends a GET to the login page and records every Set-Cookie header in
 * cookiesArr. loginSecond then posts the credentials as a form, sends back the matching cookie
 * from that list, and succeeds only when the reply carries X-AuthErrorCode 0; it saves the session
 * cookie from that reply through AccountHelper for later tasks such as logout. The result reaches
 * the UI thread through isLogin, and onPostExecute reports SUCCESS or ERROR to the ILogin
 * listener.
 */
package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.evvatec.MojPlus.helper.AccountHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.interfaces.ILogin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class LoginTask extends AsyncTask<String, Void, Integer>{

    private Context context;
    private ILogin iLogin;

    private int statusHttp;
    /**
     * Filled by loginFirst and read by loginSecond, so the two must run in that order on the same
     * instance.
     */
    private List<String> cookiesArr = new ArrayList<>();


    /**
     * The only value onPostExecute checks; the Integer returned by doInBackground plays no part
     * there.
     */
    private boolean isLogin;

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    public LoginTask(Context context, ILogin iLogin){
        this.context = context;
        this.iLogin = iLogin;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            String username = params[0];
            String password = params[1];
            // Missing or empty credentials skip both requests and report ERROR without touching
            // the network.
            if( username == null || password == null || username.isEmpty() || password.isEmpty()){
                isLogin = false;
                return ERROR;
            }
            // loginFirst swallows its own failures, so loginSecond still runs, just without a
            // prefetched cookie.
            loginFirst(username, password);
            isLogin = loginSecond(username, password);

        }catch (Exception e){
            e.printStackTrace();
        }
        // A thrown exception, such as fewer than two params, leaves isLogin false, so the listener
        // gets ERROR.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if(isLogin){
            if(iLogin != null) {
                iLogin.responseLogin(SUCCESS);
            }
        }else {
            if(iLogin != null) {
                iLogin.responseLogin(ERROR);
            }
        }
    }

    private void loginFirst(String username, String password ){
        try {
            cookiesArr.clear();
            // setFollowRedirects sets a process-wide default for HttpURLConnection; loginSecond
            // switches it to false, so running the two steps leaves redirects off by default for
            // later connections.
            HttpURLConnection.setFollowRedirects( true );
            Common.log("https://login.operator.example/sso/UI/Login");
            URL url = new URL("https://login.operator.example/sso/UI/Login");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(true);
            // A 302 is accepted as well as 200, so a redirecting login page still hands over its
            // cookies.
            if(con.getResponseCode() != HttpsURLConnection.HTTP_OK && con.getResponseCode() != HttpsURLConnection.HTTP_MOVED_TEMP) {
                Common.log("HTTP status not OK:" + con.getResponseCode()+ " msg:" + con.getResponseMessage());
                return;
            }

            Map<String, List<String>> map = con.getHeaderFields();
            for(String key : map.keySet()){
                List<String> list = map.get(key);
                for(String headerValue: list){
                    Common.log("header:" + key + "     headerValue:" + headerValue);
                }
            }
            List<String> cookieHeader = map.get("Set-Cookie");
            if(cookieHeader != null ) {
                for (String cookie : cookieHeader) {

                    Common.log("cookie:::" + cookie);
                    // The parse result only feeds the log; the raw header string is stored because
                    // loginSecond later searches it for the domain attribute, and a header that
                    // fails to parse aborts this method and skips the remaining cookies.
                    List<HttpCookie> parsedCookies = HttpCookie.parse(cookie);
                    Common.log("cookie::::" + parsedCookies.get(0));

                    cookiesArr.add(cookie);
                }
            }else{
                Common.log("cookieHeader = null");
            }

            InputStream in = con.getInputStream();
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String temp;
            while ( (temp = reader.readLine()) != null)
                sb.append(temp);
            in.close();
            sb.toString();

            return;
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private boolean loginSecond(String username, String password){
        try {
            HttpURLConnection.setFollowRedirects( false );
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair("IDToken1", username));
            parameters.add(new Pair("IDToken2", password));
            Common.log("https://login.operator.example/sso/UI/Login/realm=telekom");
            URL url = new URL("https://login.operator.example/sso/UI/Login/realm=telekom");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
            con.setRequestMethod("POST");
            con.setInstanceFollowRedirects(false);


            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("http.protocol.handle-redirects", "false");


            for(String cookie : cookiesArr){
                // Only a cookie scoped to the operator domain and carrying the expected auth name
                // is sent; split(";", 2)[0] keeps just the name=value pair, so "A=b; Domain=x;
                // Path=/" becomes "A=b", and when several match, the last one set wins.
                if(cookie.contains("Domain=.operator.example") && cookie.contains("AMAuthCookie")){
                    String cookieValue = cookie.split(";", 2)[0];
                    con.setRequestProperty("Cookie", cookieValue );
                    Common.log("dodajam2:" + cookieValue);
                }
            }

            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream( con.getOutputStream());
            // Common.getQuery serializes the two pairs into the form body; all request properties
            // must be set before this, since opening the output stream starts the request.
            wr.writeBytes(Common.getQuery( parameters));

            wr.flush();
            wr.close();



            Common.log(con.getResponseCode() +" msg:" + con.getResponseMessage());

            // Redirects are off, so a 302 sent after the post arrives here with its headers
            // instead of being followed.
            if(con.getResponseCode() != HttpsURLConnection.HTTP_OK  && con.getResponseCode() != HttpsURLConnection.HTTP_MOVED_TEMP ) {
                return false;
            }

            Map<String, List<String>> map = con.getHeaderFields();
            for(String key : map.keySet()){
                List<String> list = map.get(key);
                for(String headerValue: list){
                    Common.log( key+":"+headerValue);
                }
            }
            String xAuthErrorCode = null;
            // When the header repeats, the loop keeps the last value; only an exact "0" counts as
            // success, and a missing header or any other value fails the login.
            List<String> xAuthErrorCodeList = map.get("X-AuthErrorCode"); // 0 - Success
            if(xAuthErrorCodeList != null && !xAuthErrorCodeList.isEmpty()) {
                for (String el : xAuthErrorCodeList) {
                    xAuthErrorCode = el;
                }
            }
            if(xAuthErrorCode != null && xAuthErrorCode.equals("0")){

            }else{
                return false;
            }

            // Only the first Set-Cookie header holding the session cookie name is saved, whole
            // with its attributes; with no Set-Cookie header at all, headerList is null, the loop
            // throws, and the catch returns false.
            List<String> headerList  = map.get("Set-Cookie");
            for(String header: headerList){
                if(header.contains("iPlanetDirectoryPro") ){
                    Common. log("saveCookie");
                    AccountHelper.saveTSsessionCookie( context, header);
                    break;
                }
            }

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

}
