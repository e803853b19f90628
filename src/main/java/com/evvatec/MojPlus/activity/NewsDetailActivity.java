/*
 * Shows a news page in a WebView, loading the URL from the intent extra "urlNewsLink" with
 * JavaScript, zoom and wide-viewport settings. CustomWebView keeps link taps inside the WebView
 * and shows or hides the spinner around each load. It also reveals the footer once a page other
 * than the starting URL begins loading, and recolours the back and forward icons after each page.
 * didPressBtnNavigate moves through the WebView history. The same alarm-clock banner logic as
 * other screens runs between onStart and onStop.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

public class NewsDetailActivity extends AppCompatActivity {

    private WebView webView;
    private ImageView imgBack;
    private ImageView imgRefresh;
    private ImageView imgForeward;
    private LinearLayout llFooter;
    private boolean isInject;
    /**
     * The starting URL. onPageStarted compares each new URL against it to decide when to reveal
     * the footer.
     */
    private String sUrl;

    private TextView tvTitle;
    private Typeface fontMd;

    //progress
    private ProgressBar progressBar;

    private Typeface fontReg;

    private LinearLayout llAlert;
    private TextView tvAlert;
    private LinearLayout llAlertAlarmClock;
    private TextView tvAlertClock;

    //broadcast receiver
    private BroadcastReceiver _broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_news_detail);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgRefresh = (ImageView) findViewById(R.id.imgRefresh);
        progressBar = (ProgressBar) findViewById(R.id.progresNews);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#00AFE6"), PorterDuff.Mode.MULTIPLY);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgForeward = (ImageView) findViewById(R.id.imgForeward);
        llFooter = (LinearLayout) findViewById(R.id.llFooter);

        llAlert = (LinearLayout) findViewById(R.id.llAlertButtons);
        tvAlert = (TextView) findViewById(R.id.tvAlertButtons);
        llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
        tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);

        webView = (WebView) findViewById(R.id.webViewNewsDetail);
        CustomWebView customWebView = new CustomWebView();
        // The client is attached before loadUrl, so the first page load already reports to
        // CustomWebView.
        webView.setWebViewClient(customWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);

        LinearLayout llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        isInject = false;

        Bundle extras = getIntent().getExtras();
        // With extras present but no "urlNewsLink" key, sUrl becomes "". Without any extras, sUrl
        // stays null.
        if (extras != null) {
            sUrl = extras.getString("urlNewsLink", "");
        }
        webView.loadUrl(sUrl);

        setFonts();

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //broadcast receiver
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context localContext, Intent callerIntent) {
                // compareTo returning 0 means the action string equals this value exactly.
                if (callerIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0) {

                    alertAlarmClock();

                } else if (callerIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {

                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);

                }  else if (callerIntent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0) {

                    llAlert.setVisibility(View.GONE);
                    llAlertAlarmClock.setVisibility(View.GONE);

                }
            }
        };

        // Register intents
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging"));
        // The receiver is registered here and unregistered in onStop, so banner updates arrive
        // only while the screen is visible.
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));
        registerReceiver(_broadcastReceiver, new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging"));

        // Shows the banner for an alarm that began ringing before the receiver was registered.
        if (DEAlarmService.isPlayingSound) {
            alertAlarmClock();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister the alarm receiver
        if (_broadcastReceiver != null) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    private void setFonts() {
        fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");

        tvTitle.setTypeface(fontMd);
    }

    /**
     * Back and forward act only when history allows. onPageFinished uses the same
     * canGoBack/canGoForward checks to grey out the icons.
     */
    public void didPressBtnNavigate(View v) {

        switch (v.getId()) {
            case R.id.imgBack:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;

            case R.id.imgForeward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;

            case R.id.imgRefresh:
                // A reload goes through onPageStarted and onPageFinished again, so the spinner and
                // icons refresh too.
                webView.reload();
                break;

            default:
                break;
        }
    }

    /**
     * Both banners are hidden first. Either alert button id then stops DEAlarmService, and other
     * ids only hide the banners.
     */
    public void didPressBtnCloseAlert(View v) {

        llAlert.setVisibility(View.GONE);
        llAlertAlarmClock.setVisibility(View.GONE);

        switch (v.getId()) {
            //budilka
            case R.id.flAlertAlarmOff:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;

            //reg merilo
            case R.id.flAlertYES:
                stopService(new Intent(getBaseContext(), DEAlarmService.class));
                break;

            default:
                break;
        }
    }

    private void alertAlarmClock() {
        // Alert
        llAlertAlarmClock.setVisibility(View.VISIBLE);
        tvAlertClock.setText("Budilka - alarm! Izklopi?");
    }

    /**
     * Custom WebViewClient for processing the URL
     */
    class CustomWebView extends WebViewClient {
        /**
         * Every URL is loaded in this same WebView. Returning true tells the WebView the host
         * handled it, so the default handling is skipped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);

            // The footer is revealed once the first page with a URL different from sUrl starts
            // loading, and nothing shown here hides it again. Example: sUrl "a" with a tap to "b"
            // shows the footer. A redirect of "a" to a different string would also reveal it.
            if (llFooter.getVisibility() == View.GONE) {
                if (sUrl != null && !sUrl.equals(url)) {
                    llFooter.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            // The icons are coloured when navigation is possible and grey when it is not, matching
            // the checks in didPressBtnNavigate.
            if (webView.canGoBack()) {
                imgBack.setImageResource(R.mipmap.levo);
            } else {
                imgBack.setImageResource(R.mipmap.levo_siva);
            }

            if (webView.canGoForward()) {
                imgForeward.setImageResource(R.mipmap.desno);
            } else {
                imgForeward.setImageResource(R.mipmap.desno_siva);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Hides the spinner on error, because onPageFinished is then not relied on to hide it.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Builds a script that appends a style element containing css to the page head, then runs
         * it through a javascript: URL. String.format places css inside a single-quoted JS string,
         * so css must not contain a single quote.
         */
        private void injectCSS() {
            String css = "*, body { font-family: Helvetica; font-size: 30px !important; }";
            String script = "var style = document.createElement('style'); "
                    + "style.innerHTML = '%s'; "
                    + "document.head.appendChild(style)";
            script = String.format(script, css);
            String formattedStr = "javascript:(function() {" + script + "})()";
            webView.loadUrl(formattedStr);
        }
    }

}
