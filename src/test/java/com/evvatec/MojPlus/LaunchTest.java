/*
 * Checks that a launch past the guide shows all six home tiles, a clock in HH:MM form and a hidden
 * instruction overlay.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHarness {

    @Test
    public void launcherOpensHomeScreenWithItsTiles() throws Exception {
        skipGuide();
        MainActivity home = launch();
        for (int id : new int[]{R.id.imgPhoneBook, R.id.imgPoraba, R.id.imgNews, R.id.imgTasks, R.id.llAlarmClock, R.id.flWeather}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertTrue(((TextView) home.findViewById(R.id.tvTime)).getText().toString().matches("\\d\\d:\\d\\d"));
        // Because the guide was skipped, the instruction wrapper must stay gone.
        assertEquals(View.GONE, home.findViewById(R.id.rlInstructionWrapper).getVisibility());
    }
}
