/*
 * Shows the current weather for the place picked in the weather settings. On each onResume it
 * either draws the cached answer at once, when Common.isWifiConnected is false, or shows the
 * progress bar and starts a fetch. A location-based choice first needs both location permissions
 * and a fix from LocationHelper; any other choice fetches straight away. fetchWeather runs
 * InitWeatherTask when no token or prefix is stored, and GetWeatherCurrentCurrentTask otherwise.
 * Their callbacks chain into each other, with one re-init on a 401, and the chain ends in
 * drawWeather, which hides the progress bar and renders whatever WeatherHelper has cached.
 */
package com.evvatec.MojPlus.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.connection.GetWeatherCurrentCurrentTask;
import com.evvatec.MojPlus.connection.InitWeatherTask;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.LocationHelper;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.interfaces.ILocation;
import com.evvatec.MojPlus.interfaces.IWeatherCurrent;
import com.evvatec.MojPlus.interfaces.IWeatherInit;

import org.json.JSONObject;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;

/**
 * Current conditions of the chosen place (a city or the current location). Online it fetches them
 * first, as the home screen does, then draws the cached answer.
 */
public class WeatherActivity extends AppCompatActivity implements IWeatherInit, IWeatherCurrent, ILocation {

    private ImageView imgWeather;
    private TextView tvDegreeWeather, tvWeatherText, tvLocationWeather, tvWeatherNoData;
    private ProgressBar progress;
    /**
     * Created on the first location request and kept so that onPause can stop it. It is also
     * passed to GetWeatherCurrentCurrentTask, and it is null there when the choice is not
     * location-based.
     */
    private LocationHelper locationHelper;
    /**
     * The permission dialog pauses this activity, so the onResume that follows it would ask again
     * without this flag. After one request, later onResume calls draw the cache instead.
     */
    private boolean permissionAsked;
    /** Set when a 401 has re-run the init once; fetchWeather clears it, as on the home screen. */
    private boolean isWeatherInitRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_weather);

        imgWeather = findViewById(R.id.imgWeather);
        tvDegreeWeather = findViewById(R.id.tvDegreeWeather);
        tvWeatherText = findViewById(R.id.tvWeatherText);
        tvLocationWeather = findViewById(R.id.tvLocationWeather);
        tvWeatherNoData = findViewById(R.id.tvWeatherNoData);
        progress = findViewById(R.id.progress);

        LinearLayout llCancel = findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Returning from the settings runs onResume again, which fetches for the newly chosen
        // place.
        findViewById(R.id.imgWeatherSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WeatherActivity.this, WeatherSettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In this branch no request is made and the progress bar is never shown; only the cached
        // answer is drawn.
        if (!Common.isWifiConnected(this)) {
            drawWeather();
            return;
        }
        // drawWeather is the only place that hides it again, so each branch below has to reach
        // drawWeather in the end.
        progress.setVisibility(View.VISIBLE);
        if (WeatherHelper.getWeatherSelection(this) == WeatherHelper.TYPE_LOCATION) {
            // As on the home screen: the location needs both permissions (request code 10), asked once here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Already asked once and still not granted: fall back to the cache.
                if (permissionAsked) {
                    drawWeather();
                } else {
                    permissionAsked = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSION_LOCATION);
                }
            } else {
                getLocation();
            }
        } else {
            fetchWeather();
        }
    }

    private void getLocation() {
        // One helper per activity instance; isUpdating keeps a second onResume from starting
        // updates twice.
        if (locationHelper == null) {
            locationHelper = new LocationHelper(this, this);
        }
        if (!locationHelper.isUpdating()) {
            locationHelper.startUpdatingLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the fine-location grant given the order of
        // the request array. Any other request code, or a denial, draws the cache.
        if (requestCode == Constants.PERMISSION_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            drawWeather();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop on every pause; the next onResume restarts them through getLocation.
        if (locationHelper != null) {
            locationHelper.stopUpdatingLocation();
        }
    }

    private void fetchWeather() {
        // Reset for each new fetch, so every fetch again allows one re-init after a 401.
        isWeatherInitRetried = false;
        // A token and prefix from an earlier init go straight to the current-weather request.
        // Otherwise init runs first and responseWeatherInit continues.
        if (WeatherHelper.getToken(this) != null && WeatherHelper.getPrefix(this) != null) {
            new GetWeatherCurrentCurrentTask(this, this).execute(locationHelper);
        } else {
            new InitWeatherTask(this, this).execute();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix gives nothing to fetch for, so the cache is drawn; a non-null fix starts a
        // new fetch.
        if (location == null) {
            drawWeather();
        } else {
            fetchWeather();
        }
    }

    @Override
    public void onLocationFailed(int type) {
        drawWeather();
    }

    @Override
    public void responseWeatherInit(int status) {
        // The status is not checked: the current-weather request follows any init outcome.
        new GetWeatherCurrentCurrentTask(this, this).execute(locationHelper);
    }

    @Override
    public void responseWeatherCurrent(int status) {
        // Trace: a 401 with the flag clear sets the flag and re-inits, and the init callback
        // requests again. A second 401 then finds the flag set and draws. Any other status draws
        // at once.
        if (status == 401 && !isWeatherInitRetried) {
            isWeatherInitRetried = true;
            new InitWeatherTask(this, this).execute();
        } else {
            drawWeather();
        }
    }

    /**
     * Draws today's cached answer: icon, "<temp>°C", text and place; without one, the no-data line.
     */
    private void drawWeather() {
        progress.setVisibility(View.GONE);
        // The cache is read whatever the fetch outcome was. Any failure in the block below, such
        // as no cached text, a missing key or a missing icon asset, shows the no-data line
        // instead.
        String weather = WeatherHelper.getCurrentWeather(this);
        try {
            JSONObject data = new JSONObject(weather).getJSONObject("data");
            tvDegreeWeather.setText(data.getString("temp") + "\u00B0C");
            tvWeatherText.setText(data.getString("text"));
            tvLocationWeather.setText(data.getString("city_name").toUpperCase());
            // The asset path is "weather_icons/wi_" plus the name
            // Common.getImageNameFromUrlAddress takes from icon_large. If that asset is missing,
            // the texts above are already set when the no-data line appears.
            InputStream ims = getAssets().open("weather_icons/wi_" + Common.getImageNameFromUrlAddress(data.getString("icon_large")));
            imgWeather.setImageDrawable(Drawable.createFromStream(ims, null));
            ims.close();
            tvWeatherNoData.setVisibility(View.GONE);
        } catch (Exception e) {
            Common.exception(e);
            tvWeatherNoData.setVisibility(View.VISIBLE);
        }
    }
}
