/*
 * Lets the user pick where weather forecasts come from: their own location or a named place stored
 * through DBHandler. onCreate loads the stored places into placessArr and guarantees a
 * location-based entry. It then wires two lists: the stored places, where tapping a row saves the
 * choice and closes the screen, and suggestions fetched by GetAutocomplete as the user types,
 * where tapping a row adds that place. While the activity is started, a broadcast receiver shows
 * or hides an alarm-clock banner. An optional first-use instruction overlay moves on to the phone
 * book screen.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.model.WeatherPlace;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherSettingsActivity extends AppCompatActivity {

    /**
     * Created in onStart and unregistered in onStop, so alarm broadcasts are only handled while
     * the activity is visible.
     */
    private BroadcastReceiver broadcastReceiver;

    private DBHandler dbHandler;

    /**
     * Stored places in display order; the same list object backs adapter, so changing it and
     * calling notifyDataSetChanged redraws the rows.
     */
    private ArrayList<WeatherPlace> placessArr;
    private ListView lvPlacess;

    private ListView lvPlacessResult;
    private EditText etPlaces;

    /**
     * Current suggestion names; the same list object backs adapterAutocomplete and
     * AutocompleteAdapter.getView reads it directly, so it is only changed on the UI thread in
     * onPostExecute or in the suggestion click handler.
     */
    private ArrayList<String> placessResultArr;
    private AutocompleteAdapter adapterAutocomplete;

    private WeatherPlaceAdapter adapter;

    private Typeface fontMd, fontSemiBold, fontReg;
    private TextView tvTitle;

    private LinearLayout llAlertAlarmClock, llAlertButtons;
    private TextView tvAlertButtons, tvAlertClock;

    private TextView tvAddPlace;

    private RelativeLayout rlInstructionWrapper, rlInstructionView1;
    private TextView tvInst1;
    private Button btnInstructionNext, btnInstructionSkip;
    /**
     * Step of the instruction overlay; it starts at 1 and any value other than 1 makes
     * showInstruction leave the screen.
     */
    private int instructionIndex;

    /**
     * Kept so the anonymous list listeners can reach the activity without writing
     * WeatherSettingsActivity.this.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_weather_settings);

        //region Instructions
        rlInstructionWrapper = (RelativeLayout) findViewById(R.id.rlInstructionWrapper);
        rlInstructionView1 = (RelativeLayout) findViewById(R.id.rlInstructionView1);
        tvInst1 = (TextView) findViewById(R.id.tvInst1);
        btnInstructionNext = (Button) findViewById(R.id.btnInstructionNext);
        btnInstructionSkip = (Button) findViewById(R.id.btnInstructionSkip);
        //endregion

        llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);

        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etPlaces = (EditText) findViewById(R.id.etSearchContact);

        tvAddPlace = (TextView) findViewById(R.id.tvAddPlace);


        dbHandler = DBHandler.getInstance(this);
        context = this;

        //region init arraylist and look if tag location_based is there
        placessArr = dbHandler.getPlaces();
        placessResultArr = new ArrayList<String>();
        //endregion

        //region look if GPS is turned off, and clean location_based option if is
        boolean locationAvailble = getIntent().getBooleanExtra("locationAvailable", true);
        if(!locationAvailble) {
            setLocationBasedUnavailable();
        }
        //endregion

        int locationBasedTag = 0;
        // Scans for any stored location-based entry; breaking at the first match is enough because
        // only existence matters.
        for(WeatherPlace pl : placessArr) {
            if(pl.isLocationBased()) {
                locationBasedTag = 1;
                break;
            }
        }

        //region if there is no locationBasedTag
        if(locationBasedTag != 1) {
            // A location-based entry is created whenever none is stored, at index 0 and unchecked,
            // so the list always offers the device location option.
            WeatherPlace trenutnoPlace = new WeatherPlace();
            trenutnoPlace.setTitle("Uporabi mojo lokacijo");
            trenutnoPlace.setChecked(false);
            trenutnoPlace.setLocationBased(true);
            placessArr.add(0, trenutnoPlace);
            dbHandler.addPlace(trenutnoPlace);
            // addPlace doesn't hand back the new id, so it is read back with getPlaceId and set on
            // the in-memory object so that later updatePlace and deletePlace calls hit the right
            // row.
            int lastId = dbHandler.getPlaceId(trenutnoPlace);
            trenutnoPlace.setId(lastId);
        }
        //endregion

        //region set adapter for db locations
        for (WeatherPlace p : placessArr) {
            Common.log("dbHandler:" + p.getTitle() + ":" + p.isChecked());
        }

        adapter = new WeatherPlaceAdapter(this, R.layout.row_weather_settings, placessArr);
        lvPlacess = (ListView) findViewById(R.id.lvWeatherPlacess);
        lvPlacess.setAdapter(adapter);

        lvPlacess.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                //region didPress
                WeatherPlace selectedPlace = placessArr.get(position);

                Common.log(selectedPlace.getTitle());
                // Marks the tapped row checked and every row with a different title unchecked,
                // giving a single checked place in memory.
                selectedPlace.setChecked(true);

                for (WeatherPlace pl : placessArr) {
                    if(!pl.getTitle().equals(selectedPlace.getTitle())) {
                        pl.setChecked(false);
                    }
                }

                Common.log("kiki_id:"+selectedPlace.getId());
                // Clearing every stored check before writing the selected place keeps at most one
                // checked row in the database; swapping the two calls would clear the new
                // selection as well.
                dbHandler.updatePlacesToUnCheck();
                dbHandler.updatePlace(selectedPlace);

                // selection 0 = location based, 1 = region based
                if(selectedPlace.isLocationBased()) {
                    Common.log("isLocationBased");
                    WeatherHelper.saveWeatherSelection(WeatherSettingsActivity.this, WeatherHelper.TYPE_LOCATION);
                }
                else {
                    Common.log("isRegionBased");
                    // For a named place, both the selection type and the place title are saved, so
                    // the weather screen knows which region to request.
                    WeatherHelper.saveWeatherSelection(WeatherSettingsActivity.this, WeatherHelper.TYPE_REGION);
                    WeatherHelper.saveRegionName(WeatherSettingsActivity.this, selectedPlace.getTitle());
                }

                adapter.notifyDataSetChanged();

                //region is first time
                if(WeatherHelper.isFirstTime(context)) {
                    WeatherHelper.saveFirstTime(context,false);

                    Intent intent = new Intent(context, WeatherActivity.class);
                    startActivity(intent);
                }
                //endregion

                finish();

                //endregion
            }
        });

        //endregion

        //region set adapter for autocomplete locations
        adapterAutocomplete = new AutocompleteAdapter(this, R.layout.row_autocomplete, placessResultArr);
        lvPlacessResult = (ListView) findViewById(R.id.lvPlacessResult);
        lvPlacessResult.setAdapter(adapterAutocomplete);

        lvPlacessResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                //region didPress
                String selectedPlace = placessResultArr.get(position);

                Common.log("selectedPlace:"+selectedPlace);

                //region test to see if it has that value
                boolean has = false;
                for (WeatherPlace p : placessArr) {
                    if(p.getTitle().toLowerCase().equals(selectedPlace.toLowerCase())) {
                        has = true;
                        break;
                    }
                }

                if(!has) {
                    WeatherPlace weatherPlace = new WeatherPlace();
                    weatherPlace.setTitle(selectedPlace);

                    // New places go in at index 1, right after the first entry, which onCreate
                    // places at index 0 when it creates the location entry.
                    placessArr.add(1, weatherPlace);

                    dbHandler.addPlace(weatherPlace);
                    adapter.notifyDataSetChanged();
                }
                //endregion

                //region change array and textbox delete and hide keyboard
                placessResultArr.clear();
                adapterAutocomplete.notifyDataSetChanged();
                lvPlacessResult.setVisibility(View.GONE);
                etPlaces.setText("");

                // The whole table is rewritten from placessArr, so the database order matches the
                // on-screen order including the newly inserted place.
                dbHandler.deletePlacesAll();
                dbHandler.addPlaces(placessArr);

                //region get values from dbHanlder
                placessArr.clear();
                for(WeatherPlace pl : dbHandler.getPlaces()) {
                    placessArr.add(pl);
                }
                //endregion

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the token of the tapped row's view, which belongs to this window, to close
                // the soft keyboard after the search box is cleared.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                //endregion
                //endregion
            }
        });
        //endregion

        //region on search in editext
        etPlaces.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                Common.log("onTextChange:" + text);

                // Every non-empty change starts a new request; requests are not cancelled, so the
                // list shows each task's results as it completes, and failed requests leave the
                // previous suggestions in place.
                if (!text.isEmpty()) {
                    if(lvPlacessResult.getVisibility() == View.GONE) {
                        lvPlacessResult.setVisibility(View.VISIBLE);
                    }
                    new WeatherSettingsActivity.GetAutocomplete().execute(new String[]{text});
                }
                else {
                    // Clearing the box, including the setText("") after a suggestion is picked,
                    // hides the suggestion list without any network call.
                    lvPlacessResult.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //endregion

        //region on action button press
        etPlaces.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed here; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        //endregion

        lvPlacessResult.setVisibility(View.GONE);

        setFonts();

        if(Common.INSTRUCTION_MODE) {
            instructionIndex = 1;
            setInstructionText();
            showInstruction();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning 0 means the action string matches exactly; the stop action
                // hides both the banner and its buttons.
                if(intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {
                    alertAlarmClock();
                }
                else if (intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {
                    llAlertButtons.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);
                }
            }
        };

        // Two registrations with the same receiver instance make it receive both actions, and a
        // single unregisterReceiver in onStop removes both.
        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        registerReceiver(broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // A ringing alarm that started before the receiver was registered sends no broadcast to
        // this screen, so the service's static flag is checked to show the banner immediately.
        if(DEAlarmService.isPlayingSound) {
            alertAlarmClock();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    private void setFonts() {
        // Three typefaces are loaded from assets; fontReg is used later by AutocompleteAdapter
        // rows and fontMd by the title, search box, instruction texts and place rows.
        fontMd = Typeface.createFromAsset(getAssets(),  "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(),  "fonts/Geogtq-Rg.otf");
        fontSemiBold = Typeface.createFromAsset(getAssets(),  "fonts/Geogtq-Sb.otf");

        tvTitle.setTypeface(fontMd);
        etPlaces.setTypeface(fontMd);
        tvAddPlace.setTypeface(fontMd);

        tvInst1.setTypeface(fontMd);

        btnInstructionNext.setTypeface(fontMd);
        btnInstructionSkip.setTypeface(fontMd);
    }

    /**
     * Click handler named from the layout; both the close icon and the cancel area simply finish
     * the activity without saving anything.
     */
    public void didPressBtn(View v) {
        switch (v.getId()) {
            case R.id.imgCloseWeatherSettings:
                finish();
                break;
            case R.id.llCancel:
                finish();
                break;
        }
    }

    /**
     * Saves the first checked place as the weather source. If no place is checked, selectedPlace
     * stays null, the first dereference throws, and the catch hands the exception to
     * Common.exception with nothing saved.
     */
    private void handleBtnSet() {
        try {
            WeatherPlace selectedPlace = null;

            for (WeatherPlace p : placessArr) {
                if(p.isChecked()) {
                    selectedPlace = p;
                    break;
                }
            }

            Common.log("saved:"+selectedPlace.getTitle()+" locationBased:"+selectedPlace.isLocationBased());

            if(selectedPlace.isLocationBased()) {
                WeatherHelper.saveWeatherSelection(this, WeatherHelper.TYPE_LOCATION);
            }
            else {
                WeatherHelper.saveWeatherSelection(this, WeatherHelper.TYPE_REGION);
                WeatherHelper.saveRegionName(this, selectedPlace.getTitle());
            }

            dbHandler.updatePlacesToUnCheck();
            dbHandler.updatePlace(selectedPlace);

        }
        catch(Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Used after the checked place is deleted: clears every stored check, then checks the
     * location-based entry in memory and in the database and saves the location selection type.
     */
    private void setLocationBasedAsDefault() {
        for (WeatherPlace p : placessArr) {
            if(p.isLocationBased()) {
                dbHandler.updatePlacesToUnCheck();
                p.setChecked(true);
                dbHandler.updatePlace(p);
                WeatherHelper.saveWeatherSelection(this, WeatherHelper.TYPE_LOCATION);
            }
        }
    }

    /**
     * Unchecks the location-based entry in memory and in the database, after clearing every stored
     * check, and stores selection 1 so that weather no longer relies on the location.
     */
    private void setLocationBasedUnavailable() {
        for (WeatherPlace p : placessArr) {
            if(p.isLocationBased()) {
                dbHandler.updatePlacesToUnCheck();
                p.setChecked(false);
                dbHandler.updatePlace(p);
                WeatherHelper.saveWeatherSelection(this, WeatherHelper.TYPE_REGION);
            }
        }
    }

    //region AlertClock

    public void didPressBtnCloseAlert(View v) {
        // Both alert panels are hidden for any button; only the alarm-off and yes buttons also
        // stop DEAlarmService, which ends the ringing.
        llAlertButtons.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        switch (v.getId()) {
            case R.id.flAlertAlarmOff:
            case R.id.flAlertYES:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;
        }
    }

    /**
     * Shows only the alarm banner with its message; llAlertButtons stays as it is.
     */
    private void alertAlarmClock() {

        llAlertAlarmClock.setVisibility(View.VISIBLE);

        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    //endregion

    //region Instructions
    public void didPressBtnInstructions(View v) {
        // Next advances the step, and with only one step defined showInstruction then opens the
        // phone book screen; Skip turns off both global instruction flags so later screens skip
        // their instructions, then closes this one.
        switch (v.getId()) {
            case R.id.btnInstructionNext:
                Common.log("Next");
                instructionIndex++;
                showInstruction();
                break;
            case R.id.btnInstructionSkip:
                Common.log("Ship");
                rlInstructionWrapper.setVisibility(View.GONE);
                Common.INSTRUCTION_MODE = false;
                Common.INSTRUCTION_MODE_SECOND = false;
                finish();
                break;
        }
    }

    private void showInstruction() {
        if(rlInstructionWrapper.getVisibility() != View.VISIBLE) {
            rlInstructionWrapper.setVisibility(View.VISIBLE);
        }

        // Step 1 shows the first instruction panel; any later step hides the overlay, opens
        // PhoneBookMainActivity and finishes this activity.
        switch(instructionIndex) {
            case 1:
                rlInstructionView1.setVisibility(View.VISIBLE);
                break;
            default:
                rlInstructionWrapper.setVisibility(View.GONE);

                Intent intent = new Intent(this, PhoneBookMainActivity.class);
                startActivity(intent);

                finish();

                break;
        }
    }

    private void setInstructionText() {
        tvInst1.setText("Ob prvi uporabi vremenske napovedi določite kraj ali vključite GPS-lokacijo na svoji napravi.");

        btnInstructionNext.setText("NAPREJ");
        btnInstructionSkip.setText("PRESKOČI");
    }
    //endregion

    class GetAutocomplete extends AsyncTask<String, Void, Integer> {
        /**
         * Result codes returned by doInBackground; an exception returns null instead, which
         * onPostExecute treats like ERROR.
         */
        private static final int ERROR = 1;
        private static final int SUCCESS = 0;
        /**
         * Each task has its own temporary list, filled on the background thread and copied into
         * placessResultArr only on the UI thread.
         */
        private ArrayList<String> tmpPlacessResultArr;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                tmpPlacessResultArr = new ArrayList<String>();
                String query = params[0];
                // The query is URL-encoded as UTF-8 so spaces and accented letters survive; the
                // token comes from WeatherHelper and the language is fixed to sl.
                String url = "https://api.example/Accuweather/Autocomplete?token=" + WeatherHelper.getToken(WeatherSettingsActivity.this)
                        + "&language=sl&query=" + URLEncoder.encode(query, "UTF-8");

                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
                connection.setSSLSocketFactory(Common.createSslContext().getSocketFactory());

                // Any HTTP status other than 200 ends the task with ERROR before the body is read.
                if (connection.getResponseCode() != 200) {
                    return ERROR;
                }

                InputStream inputStream = connection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Lines are joined without separators, which doesn't affect JSON parsing because
                // line breaks between tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                inputStream.close();

                String response = buffer.toString();
                Common.log(response);

                JSONObject json = new JSONObject(response);
                // The body carries its own status_code; only 200 counts as success, and then the
                // name of every object in the data array becomes a suggestion, in response order.
                if (json.getInt("status_code") == 200) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        String name = data.getJSONObject(i).getString("name");
                        Common.log(name);
                        tmpPlacessResultArr.add(name);
                    }
                    return SUCCESS;
                }
                return ERROR;
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // a null result means an exception and counts as an error
            if ((result != null ? result.intValue() : ERROR) == SUCCESS) {
                // Existing suggestions are replaced, not merged, e.g. typing "Ma" then "Mar" shows
                // only the names returned for whichever request completes later.
                placessResultArr.clear();
                for (String s : tmpPlacessResultArr) {
                    placessResultArr.add(s);
                }
                tmpPlacessResultArr.clear();
                adapterAutocomplete.notifyDataSetChanged();
            }
        }
    }

    class AutocompleteAdapter extends ArrayAdapter {
        public AutocompleteAdapter(Context context, int resource, List items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The recycled convertView is overwritten, so a fresh row is inflated for every
            // position on each redraw.
            View v = convertView;

            LayoutInflater vi;
            vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_autocomplete, parent, false);

            TextView tvPlace = (TextView) v.findViewById(R.id.tvAutocomplete);
            tvPlace.setTypeface(fontReg);

            // Reads from placessResultArr, the same list given to the constructor, so position
            // always indexes the suggestion being drawn.
            String p = placessResultArr.get(position);
            if(p != null) {
                tvPlace.setText(p);
            }

            return v;
        }

    }

    class WeatherPlaceAdapter extends ArrayAdapter {
        public WeatherPlaceAdapter(Context context, int resource, List items) {
            super(context, resource, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // As in AutocompleteAdapter, each row is inflated anew; the remove listener is
            // attached to each new button and captures this call's position.
            View v = convertView;
            LayoutInflater vi;
            vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row_weather_settings, parent, false);
            ImageView imgIcon = (ImageView) v.findViewById(R.id.imgPlace);
            TextView tvPlace = (TextView) v.findViewById(R.id.tvPlace);
            Button btnRemovePlace = (Button) v.findViewById(R.id.btnRemovePlace);

            tvPlace.setTypeface(fontMd);
            btnRemovePlace.setTypeface(fontMd);

            btnRemovePlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get clicked row
                    WeatherPlace p = placessArr.get(position);
                    Common.log("btn pressed -> "+p.getTitle());
                    //find out it's id and delete it
                    int id = dbHandler.getPlaceId(p);
                    dbHandler.deletePlace(id);
                    //remove it form the array and notify adapter
                    placessArr.remove(position);

                    //if is selected then mark
                    if(p.isChecked()) {
                        setLocationBasedAsDefault();
                    }

                    adapter.notifyDataSetChanged();
                }
            });

            WeatherPlace p = placessArr.get(position);
            tvPlace.setText(p.getTitle());

            // The row icon shows the checked state: one mipmap for the checked place and another
            // for all other rows.
            if(p.isChecked()) {
                imgIcon.setImageResource(R.mipmap.izbrano);
            }
            else {
                imgIcon.setImageResource(R.mipmap.neizbrano);
            }

            // The location-based row never gets a remove button, so the entry that
            // setLocationBasedAsDefault relies on can't be deleted from this screen.
            if(p.isLocationBased()) {
                btnRemovePlace.setVisibility(View.GONE);
            }
            else {
                btnRemovePlace.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }
}
