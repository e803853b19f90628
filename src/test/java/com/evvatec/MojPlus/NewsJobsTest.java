/*
 * Robolectric tests for the news feature. They cover a fetched list stored in the DB with its
 * thumbnails on disk, the category tabs, the offline bar over stored news, the article web
 * viewer's history buttons, the Seniorji list, and the news prefetch home starts after a fresh
 * weather load. openNews is the shared entry point, and rows turns the visible rows into strings
 * compared with the two constants.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.MainActivity;
import com.evvatec.MojPlus.activity.NewsDetailActivity;
import com.evvatec.MojPlus.activity.NewsMainActivity;
import com.evvatec.MojPlus.activity.NewsSiniorjiActivity;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.WeatherHelper;
import com.evvatec.MojPlus.service.DEAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The news jobs as a user runs them, against the feed and Seniorji stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest extends AppHarness {

    /**
     * Expected rows in the rows() format: the first shows its date, the second has it hidden, so
     * it reads "-".
     */
    private static final String VLADA = "5. junij|Vlada sprejela nov zakon o pokojninah|SLOVENIJA|img";
    private static final String LJUBLJANA = "-|Ljubljana dobila nove avtobusne linije|LOKALNO|img";

    /** Home → news tile → the list, once the fetch has hidden the progress bar. */
    private NewsMainActivity openNews() throws Exception {
        skipGuide();
        MainActivity home = launch();
        home.findViewById(R.id.imgNews).performClick();
        NewsMainActivity news = start(NewsMainActivity.class, nextStarted(NewsMainActivity.class));
        // The progress bar is gone only once the fetch has finished, so this wait keeps later
        // reads from seeing an empty list.
        waitFor(() -> news.findViewById(R.id.progress).getVisibility() == View.GONE);
        return news;
    }

    /** The visible rows as "date|title|category|img" (date "-" when hidden, "none" without a thumbnail). */
    private static String[] rows(ListView lv) {
        // populateItems makes the ListView create child views for its items, so getChildCount
        // counts rows.
        shadowOf(lv).populateItems();
        String[] out = new String[lv.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            View r = lv.getChildAt(i);
            TextView date = r.findViewById(R.id.tvDateNews);
            out[i] = (date.getVisibility() == View.VISIBLE ? date.getText() : "-") + "|"
                    + ((TextView) r.findViewById(R.id.tvTitleNews)).getText() + "|"
                    + ((TextView) r.findViewById(R.id.tvCatagoryNews)).getText() + "|"
                    + (((ImageView) r.findViewById(R.id.imgNewsThumb)).getDrawable() != null ? "img" : "none");
        }
        return out;
    }

    @Test
    public void newsListFetchedStoredAndSwitchedByTabs() throws Exception {
        NewsMainActivity news = openNews();
        ListView lv = news.findViewById(R.id.listViewNews);
        // Six items across all categories, each stored in the DB with one file in news_siol,
        // although the NOVICE tab shows only two.
        assertEquals(6, DBHandler.getInstance(app).getNews().size());
        assertEquals(6, new File(app.getFilesDir(), "news_siol").list().length);
        assertEquals("NOVICE", text(news, R.id.tvSubtitle));
        assertArrayEquals(new String[]{VLADA, LJUBLJANA}, rows(lv));

        news.findViewById(R.id.btnNewsSiolSportal).performClick();
        assertEquals("SPORTAL", text(news, R.id.tvSubtitle));
        // The button for the tab in view is hidden.
        assertEquals(View.GONE, news.findViewById(R.id.btnNewsSiolSportal).getVisibility());
        assertArrayEquals(new String[]{"4. junij|Olimpija zmagala v derbiju|NOGOMET|img",
                "-|Dončić znova najboljši strelec tekme|KOŠARKA|img"}, rows(lv));
        news.findViewById(R.id.btnNewsSiolTrendi).performClick();
        assertArrayEquals(new String[]{"3. junij|Poletna moda za vroče dni|MODA|img"}, rows(lv));
        news.findViewById(R.id.btnNewsSiolAvtoMoto).performClick();
        assertEquals("AVTO-MOTO", text(news, R.id.tvSubtitle));
        assertArrayEquals(new String[]{"3. junij|Preizkusili smo novi električni kombi|TESTI|img"}, rows(lv));
        news.findViewById(R.id.btnNewsSiolNews).performClick();
        assertArrayEquals(new String[]{VLADA, LJUBLJANA}, rows(lv));
    }

    @Test
    public void offlineShowsBarAndStoredNews() throws Exception {
        // The first, online run stores the news; only then is every network removed.
        openNews().finish();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        NewsMainActivity news = start(NewsMainActivity.class, new Intent(app, NewsMainActivity.class));
        assertEquals(View.VISIBLE, news.findViewById(R.id.llAlertButtons).getVisibility());
        assertEquals("Novic ni mogoče prikazati, ker nimate povezave s spletom. Odpri nastavitve?", text(news, R.id.tvAlertButtons));
        ListView lv = news.findViewById(R.id.listViewNews);
        assertArrayEquals(new String[]{VLADA, LJUBLJANA}, rows(lv));
        news.findViewById(R.id.btnNewsSiolTrendi).performClick();
        // The Trendi tab still shows its one stored item while offline.
        assertEquals(1, rows(lv).length);

        shadowOf(lv).performItemClick(0);
        // While offline, tapping a row opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        news.findViewById(R.id.flAlertYES).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(View.GONE, news.findViewById(R.id.llAlertButtons).getVisibility());

        // ringing when the screen opens offline: alarm-off stops the alarm, not the Wi-Fi settings
        DEAlarmService.isPlayingSound = true;
        // A new screen is opened offline while the alarm flag is set.
        news = start(NewsMainActivity.class, new Intent(app, NewsMainActivity.class));
        news.findViewById(R.id.flAlertAlarmOff).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(DEAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void articleViewerLoadsLinkAndNavigates() throws Exception {
        NewsMainActivity news = openNews();
        // The second row opens the detail screen, which loads that row's link.
        shadowOf((ListView) news.findViewById(R.id.listViewNews)).performItemClick(1);
        NewsDetailActivity detail = start(NewsDetailActivity.class, nextStarted(NewsDetailActivity.class));
        WebView web = detail.findViewById(R.id.webViewNewsDetail);
        ShadowWebView sw = shadowOf(web);
        String first = "https://portal.example/clanek/2", next = "https://portal.example/clanek/3";
        assertEquals(first, sw.getLastLoadedUrl());
        // The footer stays hidden until a page load finishes.
        assertEquals(View.GONE, detail.findViewById(R.id.llFooter).getVisibility());

        // The page engine's part: history entries and the page callbacks; the user follows a link.
        sw.pushEntryToHistory(first);
        sw.performSuccessfulPageLoadClientCallbacks();
        sw.getWebViewClient().shouldOverrideUrlLoading(web, next);
        sw.pushEntryToHistory(next);
        waitFor(() -> detail.findViewById(R.id.progresNews).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llFooter).getVisibility());
        ImageView back = detail.findViewById(R.id.imgBack);
        assertEquals(R.mipmap.levo, shadowOf(back.getDrawable()).getCreatedFromResId());

        // Back returns to the first entry and forward moves to the next one; refresh calls reload
        // exactly once.
        back.performClick();
        assertEquals(first, web.getUrl());
        detail.findViewById(R.id.imgForeward).performClick();
        assertEquals(next, web.getUrl());
        detail.findViewById(R.id.imgRefresh).performClick();
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test
    public void seniorjiScrapedWithImagesAndRowOpensArticle() throws Exception {
        NewsMainActivity news = openNews();
        news.findViewById(R.id.btnNewsSiniorji).performClick();
        NewsSiniorjiActivity sen = start(NewsSiniorjiActivity.class, nextStarted(NewsSiniorjiActivity.class));
        ListView lv = sen.findViewById(R.id.listViewNewsSiniorji);
        waitFor(() -> rows(lv).length == 3);
        // These rows have no category text, and each has a thumbnail.
        assertArrayEquals(new String[]{"-|Telovadba za zdrav hrbet||img", "-|Izlet na Bled||img", "-|Varno na spletu||img"}, rows(lv));
        // One saved image per row, in news_sinior.
        assertEquals(3, new File(app.getFilesDir(), "news_sinior").list().length);

        shadowOf(lv).performItemClick(1);
        // The tapped row's link is handed to the detail screen in the URL_NEWS_LINK extra.
        assertEquals("http://www.seniorji.info/novica.php?id=102",
                nextStarted(NewsDetailActivity.class).getStringExtra(NewsMainActivity.URL_NEWS_LINK));
    }

    @Test
    public void homePrefetchAfterFreshWeatherFillsDbAndImages() throws Exception {
        // Weather is set up as not first time, by region, with a region name, which gives home a
        // weather load to complete before it prefetches news.
        WeatherHelper.saveFirstTime(app, false);
        WeatherHelper.saveWeatherSelection(app, WeatherHelper.TYPE_REGION);
        WeatherHelper.saveRegionName(app, "Ljubljana");
        skipGuide();
        MainActivity home = launch();
        File dir = new File(app.getFilesDir(), "news_siol");
        // list() returns null until the directory exists, hence the null check before counting
        // files.
        waitFor(() -> dir.list() != null && dir.list().length == 6);
        assertEquals("21°C", text(home, R.id.tvDegreeWeather));
        assertEquals(6, DBHandler.getInstance(app).getNews().size());
    }
}
