/*
 * Shows a full-screen splash image chosen from a set of mipmaps by the display's pixel width and,
 * for widths 321 to 640, by height. A background thread then sleeps for Constants.TIME_OUT
 * milliseconds, checks isFinishing, posts the MainActivity launch to the UI thread and calls
 * finish. Crashlytics is registered with Fabric before the layout is set.
 */
package com.evvatec.MojPlus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;

import io.fabric.sdk.android.Fabric;

/**
 * Splash screen: picks a logo sized for the display, waits three seconds off the UI thread, then
 * opens MainActivity and closes itself, unless Back closed it during the wait.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash);
        // Hides the navigation bar; used alone, this flag is cleared again by the system on the
        // first touch.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);


        ImageView iv = findViewById(R.id.splashLogo);

        int width;
        int height;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        // Width is tested first, and height only in the 321 to 640 band: 720x1280 falls through to
        // the 800x1280 image, 600x1024 gets 640x1136, and anything wider than 1200 gets 1536x2048.
        if (width <= 320) {
            iv.setImageResource(R.mipmap.ts_splash_screen320x480);
        } else if (width <= 640) {
            if (height <= 960) {
                iv.setImageResource(R.mipmap.ts_splash_screen640x960);
            } else {
                iv.setImageResource(R.mipmap.ts_splash_screen640x1136);
            }
        } else if (width <= 800) {
            iv.setImageResource(R.mipmap.ts_splash_screen800x1280);
        } else if (width <= 1080) {
            iv.setImageResource(R.mipmap.ts_splash_screen1080x1920);
        } else if (width <= 1200) {
            iv.setImageResource(R.mipmap.ts_splash_screen1200x1920);
        } else {
            iv.setImageResource(R.mipmap.ts_splash_screen1536x2048);
        }

        Thread waitThread = new Thread() {

            @Override
            public void run() {
                super.run();

                try {

                    sleep(Constants.TIME_OUT);
                    // If Back or another finish happened during the sleep, the activity is already
                    // finishing and MainActivity is not started.
                    if (isFinishing()) {
                        return;
                    }

                    // startActivity is posted to the UI thread, while finish below runs on this
                    // worker thread right after posting.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });

                    Common.log("finish");

                    finish();
                } catch (Exception e) {
                    Common.exception(e);
                }
            }
        };
        waitThread.start();
    }
}
