/*
 * Hosts a ViewPager whose adapter builds a new TestFragment for each of three positions, with the
 * position in the "index" argument. FragmentStatePagerAdapter may destroy off-screen pages and
 * call getItem again later, so getItem must be able to rebuild any page from its position alone.
 */
package com.evvatec.MojPlus.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.fragment.TestFragment;

import io.fabric.sdk.android.Fabric;

/**
 * Test screen opened from the home screen's imgBack: three swipeable pages (red, green, blue).
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_test);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The position travels in the arguments Bundle, which the fragment manager keeps when
            // it re-creates the fragment, not in a constructor.
            Bundle bundle = new Bundle();
            bundle.putInt("index", i);
            Fragment fr = new TestFragment();
            fr.setArguments(bundle);
            return fr;
        }

        @Override
        public int getCount() {
            // Fixed page count, so getItem is only asked for positions 0 to 2.
            return 3;
        }
    }
}
