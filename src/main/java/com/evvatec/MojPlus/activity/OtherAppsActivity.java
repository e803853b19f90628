/*
 * Fetches a JSON list of other apps over HTTPS when Wi-Fi is connected, stores each app's small
 * icon locally and shows the apps with a title, description and icon. The background task parses
 * into its own temporary list. It swaps that list into the adapter's list on the main thread only
 * after a 200 response with at least one entry, so a failed or empty fetch leaves the current list
 * untouched. Rows read icons back from the files directory by a name derived from the icon URL.
 * Tapping a row only logs the title.
 */
package com.evvatec.MojPlus.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.Image;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherAppsActivity extends AppCompatActivity {

    private ArrayAdapter adapter;
    private ListView listView;
    /**
     * Backing list of the adapter; it is cleared and refilled in place so the adapter keeps seeing
     * the same object.
     */
    private List<OtherApp> otherAppsArr;
    private Typeface fontMd, fontReg, fontSemiBold;

    private Context context;

    private LinearLayout llAlertAlarmClock;
    private TextView tvAlertClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_other_apps);
        context = this;

        listView = (ListView) findViewById(R.id.lvOtherApps);

        // alert banner for alarm clock
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        // fonts
        fontMd = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Rg.otf");
        fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Sb.otf");

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel area closes this screen.
                finish();
            }
        });

        otherAppsArr = new ArrayList<>();
        adapter = new OtherAppsAdapter(this, R.layout.row_other_apps, otherAppsArr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OtherApp app = otherAppsArr.get(i);
                Common.log("Kliknil si:" + app.title);
            }
        });

        // fetch other apps
        if (Common.isWifiConnected(this)) {
            // Without Wi-Fi no request is made and the list stays empty.
            new DownloadOtherAppsTask().execute();
        }
    }

    /**
     * Hides the alarm banner that alertAlarmClock shows with its text.
     */
    public void didPressBtnCloseAlert(View view) {
        llAlertAlarmClock.setVisibility(View.GONE);
    }

    private void alertAlarmClock() {
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    class DownloadOtherAppsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays 0 when the request throws before a response code is read, which makes
         * onPostExecute skip the update.
         */
        private int httpStatus;
        private ArrayList<OtherApp> tmpOtherAppsArr;

        @Override
        protected Void doInBackground(Void... voids) {
            URL url = null;

            try {
                tmpOtherAppsArr = new ArrayList<>();
                url = new URL("https://ad3.adfarm1.adition.com/banner?sid=YOUR_SITE_ID&wpt=X");

                HttpsURLConnection con;
                con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                // Reading the response code sends the request; the body is read only for HTTP 200.
                this.httpStatus = con.getResponseCode();

                if (this.httpStatus == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();

                    StringBuffer buffer = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line = null;
                    // Lines are joined without separators, which does not change how the JSON
                    // parses.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    inputStream.close();

                    String json = buffer.toString();
                    Common.log(json);

                    try {
                        JSONArray arrOuter = new JSONArray(json);

                        for (int i = 0; i < arrOuter.length(); i++) {
                            OtherApp app = new OtherApp();
                            String downloadLink = null;

                            JSONObject jsonOuter = arrOuter.getJSONObject(i);

                            // Only the first entry of the DownloadLink array is checked. A Device
                            // value of 2 keeps its Url, and any other value skips the whole app.
                            // An app with no DownloadLink key is still added, with a null
                            // downloadLink.
                            if (jsonOuter.has("DownloadLink")) {
                                JSONArray downloadLinksArr = jsonOuter.getJSONArray("DownloadLink");
                                JSONObject downloadLinkObj = downloadLinksArr.getJSONObject(0);

                                if (downloadLinkObj.getInt("Device") == 2) {
                                    downloadLink = downloadLinkObj.getString("Url");
                                } else {
                                    continue;
                                }
                            }
                            app.downloadLink = downloadLink;

                            // The icon is optional. When present, the small icon is downloaded
                            // here on the background thread so the row can later load it from
                            // disk.
                            if (jsonOuter.has("Icon")) {
                                JSONObject jsonIconObj = jsonOuter.getJSONObject("Icon");
                                app.iconLarge = jsonIconObj.getString("Large");
                                app.iconSmall = jsonIconObj.getString("Small");

                                Image.downloadOtherAppIcon(context, app.iconSmall);
                            }

                            // Title and Description are required: a missing key throws, and the
                            // inner catch ends the loop, keeping only the apps parsed before it.
                            app.title = jsonOuter.getString("Title");
                            app.description = jsonOuter.getString("Description");

                            tmpOtherAppsArr.add(app);
                        }
                    } catch (Exception e) {
                        Common.exception(e);
                    }
                }

            } catch (Exception e) {
                Common.exception(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // tmpOtherAppsArr is created at the start of doInBackground, so it is not null here.
            if (this.httpStatus == HttpURLConnection.HTTP_OK && !tmpOtherAppsArr.isEmpty()) {
                otherAppsArr.clear();
                for (OtherApp app : tmpOtherAppsArr) {
                    otherAppsArr.add(app);
                }

                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Holder for one parsed app; fields stay null when their JSON keys are absent.
     */
    class OtherApp {
        public String title;
        public String downloadLink;
        public String iconSmall;
        public String iconLarge;
        public String description;
    }

    class OtherAppsAdapter extends ArrayAdapter {

        public OtherAppsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.row_other_apps, parent, false);

            ImageView imgThumb = (ImageView) rowView.findViewById(R.id.imgThumb);
            TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            TextView tvSubtitle = (TextView) rowView.findViewById(R.id.tvSubtitle);

            tvTitle.setTypeface(fontMd);
            tvSubtitle.setTypeface(fontReg);

            OtherApp app = otherAppsArr.get(position);

            String imageName = Common.getImageNameFromUrlAddress(app.iconSmall);
            // The icon is read from other_apps_icon in the files directory under the name taken
            // from the small icon URL; if that file is absent, createFromPath gives null and the
            // image stays empty.
            imgThumb.setImageDrawable(Drawable.createFromPath(context.getFilesDir() + "/other_apps_icon/" + imageName));

            tvTitle.setText(app.title);
            tvSubtitle.setText(app.description);

            return rowView;
        }
    }
}
