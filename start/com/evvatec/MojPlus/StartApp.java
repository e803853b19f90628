/*
 * Plants a GPS fix, launches the home screen through the harness and prints each visible,
 * non-empty text in its view tree, depth first, so the home screen can be read from the console.
 */
package com.evvatec.MojPlus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Starts the app from its launcher under Robolectric (mvn -B -ntp test -Pstart) and prints what
 * the home screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.0569);
        here.setLongitude(14.5058);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity home = launch();
        System.out.println("== MojPlus home screen ==");
        print(home.getWindow().getDecorView());
    }

    private static void print(View v) {
        // isShown is false when the view or any of its ancestors is hidden, so returning here
        // skips a hidden subtree entirely.
        if (!v.isShown()) {
            return;
        }
        // Text views with empty text are left out; TextView subclasses such as Button are printed
        // too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
