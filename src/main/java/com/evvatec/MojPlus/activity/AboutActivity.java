/*
 * Shows an about screen: a list whose first row describes this app and whose later rows list other
 * apps, read from a JSON array stored through AboutHelper. onCreate sets the adapter over
 * otherAppsArr, then either starts DownloadOtherAppsTask on Wi-Fi, which fetches and stores a new
 * array and then calls fillOtherApps, or calls fillOtherApps at once with the stored copy. Tapping
 * an app row keeps its link in urlOpenBrowser and shows a confirm popup, which
 * didPressBtnCloseAlert handles by alertType. While the screen is started, a broadcast receiver
 * shows or hides an alarm popup.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.AboutHelper;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.Image;
import com.evvatec.MojPlus.service.DEAlarmService;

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

public class AboutActivity extends AppCompatActivity {
    private Context context;
    private ArrayAdapter adapter;

    /**
     * Backing list of the adapter. Index 0 is always the header entry added by fillOtherApps, and
     * getView relies on that position rather than on the entry's type.
     */
    private List<OtherApp> otherAppsArr;
    private Typeface fontMd;
    private Typeface fontReg;

    /**
     * Set by alertAlarmClock or alertOpenBrowser just before their popup is shown, so
     * didPressBtnCloseAlert knows what YES should do.
     */
    private int alertType;
    private TextView tvAlert;
    /**
     * Link of the last tapped app row, read only when YES is pressed on the browser popup.
     */
    private String urlOpenBrowser;

    private LinearLayout llAlertAlarmClock;
    private TextView tvAlertClock;

    private BroadcastReceiver _broadcastReceiver;

    private RelativeLayout rlInstructionWrapper, rlInstructionView1, rlInstructionView2;
    private TextView tvInst1;
    private Button btnInstructionNext, btnInstructionSkip;
    private int instructionIndex; // Katero navodilo prikazujem

    private ListView listView;

    private ProgressBar progressBar;

    private LinearLayout llAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before any layout work so failures later in onCreate are
        // reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_about);

        context = this;

        // Instructions
        rlInstructionWrapper = (RelativeLayout) findViewById(R.id.rlInstructionWrapper);
        rlInstructionView1 = (RelativeLayout) findViewById(R.id.rlInstructionView1);
        rlInstructionView2 = (RelativeLayout) findViewById(R.id.rlInstructionView2);
        tvInst1 = (TextView) findViewById(R.id.tvInst1);
        btnInstructionNext = (Button) findViewById(R.id.btnInstructionNext);
        btnInstructionSkip = (Button) findViewById(R.id.btnInstructionSkip);

        listView = (ListView) findViewById(R.id.lvOtherApps);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the spinner drawable by multiplying it with the given color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#00AFE6"), PorterDuff.Mode.MULTIPLY);

        // Popup
        llAlert = (LinearLayout) findViewById(R.id.llAlert);

        tvAlert = (TextView) findViewById(R.id.tvAlert);

        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        LinearLayout llcancel = (LinearLayout) findViewById(R.id.llCancel);
        // The cancel area simply closes this screen.
        llcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Fonts must be loaded before the adapter and the instruction views use them below.
        setFonts();

        otherAppsArr = new ArrayList<>();

        // The adapter holds the same list object that fillOtherApps clears and refills, so a later
        // notifyDataSetChanged is enough to refresh rows.
        adapter = new OtherAppsAdapter(this, R.layout.row_other_apps, otherAppsArr);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                OtherApp otherApp = otherAppsArr.get(position);
                Common.log("Kliknil si:"+otherApp.title);

                // The header entry has no link, so tapping row 0 shows no popup.
                if(otherApp.downloadLink != null && !otherApp.downloadLink.isEmpty()){
                    urlOpenBrowser = otherApp.downloadLink;
                    alertOpenBrowser();
                }
            }
        });

        // Off Wi-Fi nothing is downloaded and the list comes from the last stored response, or
        // stays as the header alone if none was stored.
        if(Common.isWifiConnected(AboutActivity.this)){
            new DownloadOtherAppsTask().execute();
        }else{
            fillOtherApps();
        }

        // nastavi fonte
        tvInst1.setTypeface(fontMd);
        btnInstructionNext.setTypeface(fontMd);
        btnInstructionSkip.setTypeface(fontMd);

        // INSTRUCTION_MODE is a static flag in Common shared with other screens; here it only
        // decides whether the instruction overlay starts at step 1.
        if(Common.INSTRUCTION_MODE){
            instructionIndex = 1;
            setInstructionText();
            showInstruction();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // registrira broadcast receiver
        _broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent receiverIntent) {
                // compareTo returning 0 means the action string equals the ringing action.
                if(receiverIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    alertAlarmClock();
                }else if(receiverIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }else if(receiverIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };

        this.registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        this.registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        this.registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // Broadcasts sent before registration are missed, so an alarm already sounding is picked
        // up from the service's static flag instead.
        if( DEAlarmService.isPlayingSound){
            alertAlarmClock();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver made in the matching onStart.
        if(_broadcastReceiver != null) this.unregisterReceiver(_broadcastReceiver);
    }

    private void setFonts(){
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
    }

    /**
     * Runs the download off the UI thread; onPreExecute and onPostExecute run on the UI thread,
     * where the spinner and list may be touched.
     */
    class DownloadOtherAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            InputStream input = null;
            HttpsURLConnection connection = null;

            try {
                URL url = new URL("https://ad3.adfarm1.adition.com/banner?sid=YOUR_SITE_ID&wpt=X");
                connection = (HttpsURLConnection) url.openConnection();
                // Only the connect timeout is set here; reading the body uses the connection's
                // default.
                connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);

                // Any status other than 200 stops here, yet onPostExecute still runs and shows the
                // stored list.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                // prebere odgovor
                input = connection.getInputStream();

                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line;

                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                input.close();

                String result = sb.toString();
                Common.log(result);

                // Prenese tudi slike
                JSONArray jsonArr = new JSONArray(result);

                // The response is stored only once it parses as a JSON array, so a bad body keeps
                // the list stored before.
                AboutHelper.saveOtherApps(context, result);
                Common.log("sizeOtherAppsFirst:"+jsonArr.length());

                // Only entries with both android_url and img_url have their icon fetched here;
                // entries without android_url are not shown by fillOtherApps either.
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject appJson = jsonArr.getJSONObject(i);

                    if(appJson.has("android_url") && appJson.has("img_url")){
                        String iconUrl = appJson.getString("img_url");

                        // Prenese ikono
                        Image.downloadOtherAppIcon(context, iconUrl);
                    }
                }
            } catch (Exception e) {
                // Any network, read or JSON error is only reported; onPostExecute then falls back
                // to the stored list.
                Common.exception(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs whether the download worked or not, rebuilding the rows from whatever
            // AboutHelper holds now.
            fillOtherApps();
            progressBar.setVisibility(View.GONE);
        }
    }

    class OtherAppsAdapter extends ArrayAdapter {

        public OtherAppsAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every call inflates a new row, so each branch sets both row halves visible or gone
            // explicitly.
            View rowView = inflater.inflate(R.layout.row_other_apps, parent, false);

            final LinearLayout llFirstRow = (LinearLayout) rowView.findViewById(R.id.llFirsRow);
            RelativeLayout rlOtherApp = (RelativeLayout) rowView.findViewById(R.id.rlOtherApps);

            // Position 0 shows the app-info half of the row layout; every other position shows an
            // app entry.
            if(position == 0) {
                llFirstRow.setVisibility(View.VISIBLE);
                rlOtherApp.setVisibility(View.GONE);

                TextView tvAppVersion = (TextView) rowView.findViewById(R.id.tvAppVersion);
                TextView tvDataOne = (TextView) rowView.findViewById(R.id.tvDataOne);
                TextView tvDataTwo = (TextView) rowView.findViewById(R.id.tvDataTwo);
                TextView tvDataOtherAppsTitle = (TextView) rowView.findViewById(R.id.tvDataOtherAppsTitle);
                Button btnLink = (Button) rowView.findViewById(R.id.btnLink);

                tvAppVersion.setTypeface(fontMd);
                tvDataOne.setTypeface(fontReg);
                tvDataTwo.setTypeface(fontReg);
                tvDataOtherAppsTitle.setTypeface(fontMd);
                tvDataOtherAppsTitle.setTypeface(fontMd);
                btnLink.setTypeface(fontMd);

                try {
                    // Reads this package's own version name; if the lookup fails the layout's
                    // default text stays.
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    tvAppVersion.setText("Moj Plus " + version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                btnLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Setting the shared flag before finishing tells the next screen to show
                        // the instructions again.
                        Common.INSTRUCTION_MODE = true;
                        finish();
                    }
                });
            }else{
                llFirstRow.setVisibility(View.GONE);
                rlOtherApp.setVisibility(View.VISIBLE);

                // Pobere View-je
                ImageView imgThumb = (ImageView) rowView.findViewById(R.id.imgThumb);
                TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
                TextView tvSubtitle = (TextView) rowView.findViewById(R.id.tvSubtitle);

                tvTitle.setTypeface(fontMd);
                tvSubtitle.setTypeface(fontReg);

                // Dobi Ikonke
                OtherApp otherApp = otherAppsArr.get(position);
                // Icons are looked up by the file name taken from their URL inside the
                // other_apps_icon folder of internal storage.
                String imageName = Common.getImageNameFromUrlAddress(otherApp.iconSmall);

                // createFromPath gives null when the file is missing or cannot be decoded, and the
                // image view then shows nothing.
                Drawable drawableThumb = Drawable.createFromPath(context.getFilesDir() + "/other_apps_icon/" + imageName);
                imgThumb.setImageDrawable(drawableThumb);

                // Ponastavi texte, ki bi se podvajali
                tvTitle.setText(otherApp.title);
                tvSubtitle.setText(otherApp.description);
            }

            return rowView;
        }
    }

    /**
     * Every button of either popup hides both popups. Only YES and alarm-off then act: alarm-off
     * stops DEAlarmService, and for YES alertType decides: 10 opens the stored link and 1 stops
     * DEAlarmService.
     */
    public void didPressBtnCloseAlert(View view) {
        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.flAlertAlarmOff:
                // Stopping DEAlarmService is how the ringing alarm is silenced from this screen.
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;
            case R.id.flAlertYES:

                if(alertType == Constants.ALERT_TYPE_BROWSER){
                    Common.openBrowser(AboutActivity.this, urlOpenBrowser);
                }else if(alertType == Constants.ALERT_TYPE_ALARM_CLOCK){
                    Intent intent = new Intent(getBaseContext(), DEAlarmService.class);
                    stopService(intent);
                }
                break;
        }
    }

    /**
     * Opens OtherAppsActivity on top of this screen without finishing it.
     */
    public void didPressBtnAbout(View view) {
        startActivity( new Intent(context, OtherAppsActivity.class));
    }

    private void alertAlarmClock(){
        // alertType must be set before the popup appears, since the YES handler reads it.
        alertType = Constants.ALERT_TYPE_ALARM_CLOCK;

        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    private void alertOpenBrowser(){
        alertType = Constants.ALERT_TYPE_BROWSER;

        llAlert.setVisibility(View.VISIBLE);
        tvAlert.setText("Za nadaljevanje boste preusmerjeni na Google Play");
    }

    /**
     * Both buttons finish the screen; they differ only in leaving INSTRUCTION_MODE on (repeat) or
     * off (close), while INSTRUCTION_MODE_SECOND is cleared either way.
     */
    public void didPressBtnInstructions(View view) {
        switch (view.getId()) {
            case R.id.btnInstructionNext:
                Common.log("Repeat");
                Common.INSTRUCTION_MODE = true;
                Common.INSTRUCTION_MODE_SECOND = false;
                finish();
                break;
            case R.id.btnInstructionSkip:
                Common.log("Close");
                rlInstructionWrapper.setVisibility(View.GONE);
                Common.INSTRUCTION_MODE = false;
                Common.INSTRUCTION_MODE_SECOND = false;
                finish();
                break;
        }
    }

    private void showInstruction(){
        // The wrapper is made visible first, then the view for the current step.
        if(rlInstructionWrapper.getVisibility() != View.VISIBLE) rlInstructionWrapper.setVisibility(View.VISIBLE);

        // Only step 1 exists here, and onCreate always sets instructionIndex to 1 before calling.
        if(instructionIndex == 1) {
            rlInstructionView1.setVisibility(View.VISIBLE);
        }
    }

    private void setInstructionText(){
        // fromHtml renders the i tag so the menu name appears in italics.
        tvInst1.setText(Html.fromHtml("Navodila za uporabo najdete v osnovnem meniju pod zavihkom <i>O aplikaciji</i>."));

        btnInstructionNext.setText("PONOVI");
        btnInstructionSkip.setText("ZAPRI");
    }

    /**
     * Rebuilds otherAppsArr from the stored JSON and refreshes the adapter. Example: a stored
     * array of three entries, one named "Moj Plus", one without android_url and one complete,
     * gives two rows: the header at position 0 and the complete app at position 1.
     */
    private void fillOtherApps(){
        try {
            // Clearing first keeps a second call, as after the download, from duplicating rows.
            otherAppsArr.clear();

            // Glava s podatki o tej aplikaciji
            OtherApp thisAppHeader = new OtherApp();
            thisAppHeader.type = OtherApp.TYPE_HEADER;
            otherAppsArr.add(thisAppHeader);

            // Fill other apps
            String otherAppsStr = AboutHelper.getOtherApps(context);
            // With nothing stored the list holds only the header row.
            if(otherAppsStr == null) {
                adapter.notifyDataSetChanged();
                return;
            }

            // Prenese tudi slike
            JSONArray jsonArr = new JSONArray(otherAppsStr);
            Common.log("sizeOtherAppsFirst:"+jsonArr.length());
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject appJson = jsonArr.getJSONObject(i);

                // izloci Moj Plus in Integral
                if(appJson.has("name")) {
                    String name = appJson.getString("name");
                    // Names are compared in lower case, so "MOJ PLUS" or "Integral" in any casing
                    // are also skipped.
                    if(name.toLowerCase().equals("moj plus") || name.toLowerCase().equals("integral")){
                        continue;
                    }
                }

                if(appJson.has("android_url")){
                    String androidUrl = appJson.getString("android_url");

                    OtherApp otherApp = new OtherApp();
                    otherApp.type = OtherApp.TYPE_OTHER_APP;
                    otherApp.downloadLink = androidUrl;
                    // The icon is optional; without img_url iconSmall stays null for that row.
                    if(appJson.has("img_url")) {
                        otherApp.iconSmall = appJson.getString("img_url");
                        Image.downloadOtherAppIcon(context, otherApp.iconSmall);
                    }

                    // name and desc are read with getString, so an entry missing either throws and
                    // the catch below ends the loop, leaving the rows added so far in the list.
                    otherApp.title = appJson.getString("name");
                    otherApp.description = appJson.getString("desc");

                    otherAppsArr.add(otherApp);
                }
            }
            adapter.notifyDataSetChanged();
        } catch(Exception e){
            Common.exception(e);
        }
    }

    /**
     * One list row: type tells the header entry from an app entry, and only app entries fill the
     * text and link fields.
     */
    class OtherApp {
        public String title;
        public String description;
        public String downloadLink;
        public String iconSmall;
        public String iconLarge;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_OTHER_APP = 2;
        public int type;
    }
}
