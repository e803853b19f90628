/*
 * Tests the rules behind the news screens: RSS parsing in HandleXML, the merge and per-category
 * cap that NewsFetchTask applies to fetched and stored items, NewsComparator ordering, DateHelper
 * conversions, discarding of truncated image downloads, and the two news activities. The fetch and
 * scrape tests run against local servers or the test's feed addresses and wait on background work
 * with waitFor. Stored items are seeded through the DBHandler singleton before an activity or task
 * reads them. Activities get their feed address by reflection between create and start, so the
 * first load already reads the test URL.
 */
package com.evvatec.MojPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evvatec.MojPlus.activity.NewsSiniorjiActivity;
import com.evvatec.MojPlus.activity.NewsSiolActivity;
import com.evvatec.MojPlus.connection.NewsFetchTask;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.helper.HandleXML;
import com.evvatec.MojPlus.helper.Image;
import com.evvatec.MojPlus.helper.NewsComparator;
import com.evvatec.MojPlus.model.RssItem;
import com.evvatec.MojPlus.row.NewsAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules under the news jobs: feed parsing, the fetch's cap and merge, ordering, dates, the Seniorji join. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest extends AppHarness {

    /**
     * Builds an item with only title, category and timestamp set; every other field keeps
     * RssItem's default, which lets the tests check what code does with missing links, enclosures
     * or categories.
     */
    private static RssItem item(String title, String category, String pubDate) {
        RssItem i = new RssItem();
        i.setTitle(title);
        i.setCategory(category);
        i.setTimestamp(pubDate);
        return i;
    }

    @Test
    public void handleXmlTakesItemsAtTheirEndLeavesMissingFieldsEmptyAndEndsOnErrors() throws Exception {
        // The first item carries every field and an enclosure attribute; the second lacks
        // description, category and enclosure, so the asserts below can tell empty text fields
        // from the absent enclosure.
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new StringReader("<rss><channel><title>Kanal</title>"
                + "<item><title>A</title><link>https://x/a</link><description>da</description><category>Novice/Svet</category>"
                + "<pubDate>Tue, 05 Jun 2018 12:00:00 GMT</pubDate><enclosure url=\"https://x/a.png\"/></item>"
                + "<item><title>B</title><link>https://x/b</link>"
                + "<pubDate>Wed, 06 Jun 2018 12:00:00 GMT</pubDate></item></channel></rss>"));
        HandleXML xml = new HandleXML("https://x/feed");
        // Parsing runs synchronously here and appends an item to rssItemsArr only when that item's
        // closing tag is reached.
        xml.parseXMLAndStoreIt(p);
        assertFalse(xml.isParsing);
        assertEquals(2, xml.rssItemsArr.size());
        RssItem a = xml.rssItemsArr.get(0), b = xml.rssItemsArr.get(1);
        // Feed items come out with type 0, unlike the scraped Seniorji items, which carry type 1.
        assertEquals("A|https://x/a|da|Novice/Svet|Tue, 05 Jun 2018 12:00:00 GMT|https://x/a.png|0",
                a.getTitle() + "|" + a.getLink() + "|" + a.getDescription() + "|" + a.getCategory() + "|"
                        + a.getTimestamp() + "|" + a.getEnclosureUrl() + "|" + a.getType());
        // Missing text fields read back as empty strings, while the missing enclosure URL stays
        // null.
        assertEquals("B|||null", b.getTitle() + "|" + b.getDescription() + "|" + b.getCategory() + "|" + b.getEnclosureUrl());

        // A broken document or a failed fetch clears the flag NewsFetchTask waits on.
        HandleXML broken = new HandleXML("https://x/feed");
        // The same parser is reused on a document whose item is never closed before the end tag,
        // so parsing fails partway through.
        p.setInput(new StringReader("<rss><item><title>A</title></rss>"));
        broken.parseXMLAndStoreIt(p);
        assertFalse(broken.isParsing);
        // fetchXML works asynchronously, so the check has to wait for isParsing to drop; this
        // address yields no items, and the flag must still clear or NewsFetchTask would wait
        // forever.
        HandleXML missing = new HandleXML("https://portal.example/feeds/none");
        missing.fetchXML();
        waitFor(() -> !missing.isParsing);
        assertTrue(missing.rssItemsArr.isEmpty());
    }

    @Test
    public void fetchCapsEachCategoryAt15KeepsStoredLeftoversAndSortsNewestFirst() throws Exception {
        // The stored set holds one newer Sportal item, one Novice item whose title the fetch also
        // returns, and 16 old Novice/Arhiv items.
        List<RssItem> stored = new ArrayList<>();
        stored.add(item("Sportal novejša", "Sportal/Tenis", "Fri, 06 Jun 2025 10:00:00 GMT"));
        stored.add(item("Vlada sprejela nov zakon o pokojninah", "Novice/Slovenija", "Mon, 02 Jun 2025 10:00:00 GMT"));
        // "Stara i" gets day 31-i, so Stara 1 is 30 Mar and Stara 16 is 15 Mar, each one day older
        // than the last.
        for (int i = 1; i <= 16; i++) {
            stored.add(item("Stara " + i, "Novice/Arhiv", "Sun, " + (31 - i) + " Mar 2025 10:00:00 GMT"));
        }
        DBHandler db = DBHandler.getInstance(app);
        db.addNews(stored);

        List<List<RssItem>> got = new ArrayList<>();
        // The task hands its final list to the callback; the test only waits for that call and
        // then reads the database.
        new NewsFetchTask(app, got::add).execute();
        waitFor(() -> !got.isEmpty());

        List<RssItem> news = db.getNews();
        // The callback's list and the stored news must be the same size, so the task writes back
        // exactly what it reports.
        assertEquals(got.get(0).size(), news.size());
        List<String> titles = new ArrayList<>();
        int novice = 0;
        // Starts at Long.MAX_VALUE so the first item always passes; each later item must be no
        // newer than the one before it.
        long last = Long.MAX_VALUE;
        for (RssItem n : news) {
            titles.add(n.getTitle());
            novice += n.getCategory().startsWith("Novice") ? 1 : 0;
            long t = DateHelper.getMilisFromRssDate(n.getTimestamp());
            assertTrue(n.getTitle(), t <= last);
            last = t;
        }
        // The Novice cap keeps 15 items; with two newer Novice items ahead of them, newest first,
        // Stara 1 (30 Mar) through Stara 13 (18 Mar) make the other 13, and the cut falls before
        // Stara 14 (17 Mar).
        assertEquals(15, novice);
        // 15 capped Novice items plus the other items that survive the merge, including the stored
        // Sportal item, give 20 in all.
        assertEquals(15 + 3 + 1 + 1, news.size());
        assertEquals("Sportal novejša", titles.get(0));
        assertTrue(titles.contains("Stara 13"));
        assertFalse(titles.contains("Stara 14"));
        // The title stored and also fetched appears only once, and that single copy carries the
        // fetched link, since the stored item had none.
        assertEquals(titles.indexOf("Vlada sprejela nov zakon o pokojninah"), titles.lastIndexOf("Vlada sprejela nov zakon o pokojninah"));
        assertEquals("https://portal.example/clanek/1", news.get(titles.indexOf("Vlada sprejela nov zakon o pokojninah")).getLink());
    }

    @Test
    public void comparatorAndRssDatesHelpers() {
        String older = "Tue, 05 Jun 2018 12:00:00 GMT", newer = "Wed, 06 Jun 2018 12:00:00 GMT";
        NewsComparator c = new NewsComparator();
        // A positive result puts the first argument later, so the newer item sorts first.
        assertTrue(c.compare(item("o", "", older), item("n", "", newer)) > 0);
        assertTrue(c.compare(item("n", "", newer), item("o", "", older)) < 0);
        // An unparsable date sorts after every parsed one, either way round.
        assertTrue(c.compare(item("x", "", "včeraj"), item("o", "", older)) > 0);
        assertTrue(c.compare(item("n", "", newer), item("x", "", "včeraj")) < 0);
        // Two undated items, one with unparsable text and one with null, compare as equal.
        assertEquals(0, c.compare(item("x", "", "včeraj"), item("y", "", null)));

        assertEquals("5. junij", DateHelper.transformRssDate(older));
        // 5 Jun 2018 00:00 UTC is 1528156800 s; adding 12 h (43200 s) gives 1528200000 s, or
        // 1528200000000 ms.
        assertEquals(1528200000000L, DateHelper.getMilisFromRssDate(older));
        assertEquals(1528200000000L, DateHelper.getDateFromRssDate(older).getTime());
        // A date that is not in RSS form yields an empty label, 0 millis for null, and a null
        // Date.
        assertEquals("", DateHelper.transformRssDate("2018-06-05"));
        assertEquals(0, DateHelper.getMilisFromRssDate(null));
        assertNull(DateHelper.getDateFromRssDate("2018-06-05"));

        // A row for an item without a category shows an empty category.
        NewsAdapter rows = new NewsAdapter(app, R.layout.row_news, List.of(item("Brez", null, older)));
        // The row is built without a parent list, so getView alone has to turn a null category
        // into empty text.
        assertEquals("", text(rows.getView(0, null, new FrameLayout(app)), R.id.tvCatagoryNews));
    }

    @Test
    public void imagesCutOffMidwayAreNotKept() throws Exception {
        // Port 0 picks a free loopback port; the backlog of 50 lets the three downloads connect
        // one after another.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Each connection gets a chunked response with one 7-byte chunk and is closed without the
        // final zero-size chunk, so every body ends midway; accept throws once the socket is
        // closed, which ends the thread.
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\nPARTIAL\r\n".getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        try {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            // Each of the three download helpers hits the broken server once, so each one's
            // handling of a cut-off body is checked.
            Image.downloadNews(app, Image.TYPE_ICON_NEWS_SIOL, base + "/a.jpg");
            Image.downloadOtherAppIcon(app, base + "/b.png");
            Image.downloadWeather(app, Image.TYPE_ICON_CURRENT_LARGE, base, "x/large/c.png");
            // No file may be left under the names the downloads target, so a partial body is not
            // kept as an image.
            assertFalse(new File(app.getFilesDir(), "news_siol/a.jpg").exists());
            assertFalse(new File(app.getFilesDir(), "other_apps_icon/b.png").exists());
            assertFalse(new File(app.getFilesDir(), "icon_large/c.png").exists());
        } finally {
            server.close();
        }
    }

    @Test
    public void siolListRedrawsWhenAFetchRefillsIt() throws Exception {
        // One stored item lets the list show a row before any fetch runs.
        DBHandler.getInstance(app).addNews(List.of(item("Stara", "Novice/Arhiv", "Sun, 30 Mar 2025 10:00:00 GMT")));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Both network types report no connection, so resuming the screen shows the stored item
        // without fetching.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ActivityController<NewsSiolActivity> ctl = Robolectric.buildActivity(NewsSiolActivity.class).create();
        // finalUrl is replaced after create but before start and resume, so the first load and the
        // later fetch read the test feed.
        setField(ctl.get(), "finalUrl", "https://portal.example/feeds/latest");
        ctl.start().resume().visible();
        ListView lv = ctl.get().findViewById(R.id.listViewNews);
        // populateItems lays out the list so getChildCount reflects the adapter's rows.
        shadowOf(lv).populateItems();
        assertEquals(1, lv.getChildCount());
        // Connectivity is restored only now, so the button press is the one that triggers the
        // fetch.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        ctl.get().didPressFetchNews(lv);
        shadowOf(lv).populateItems();
        assertTrue(lv.getChildCount() > 1);
    }

    @Test
    public void seniorjiJoinsTitlesAndSubtitlesToImagesByHref() throws Exception {
        // A page whose titles come in another order than the images, with a td that is no article.
        String page = "<table><tr><td background=\"slike/ozadje.jpg\"><a href=\"x\">x</a></td>"
                + "<td background=\"slike/novice/2.jpg\"><a href=\"novica.php?id=2\"></a></td>"
                + "<td background=\"slike/novice/1.jpg\"><a href=\"novica.php?id=1\"></a></td></tr></table>"
                + "<a class=\"naslov_novice\" href=\"novica.php?id=1\">Prva</a><a class=\"podnaslov_novice\" href=\"novica.php?id=1\">Podnaslov 1</a>"
                + "<a class=\"naslov_novice\" href=\"novica.php?id=2\">Druga</a>";
        // pages counts requests for the root page; the second such request blocks until release,
        // so the test can look at the list while a scrape is in flight.
        AtomicInteger pages = new AtomicInteger();
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only the root path is served as the page; any other path, such as the image URLs,
            // gets the same bytes with status 404.
            if (ex.getRequestURI().getPath().equals("/") && pages.incrementAndGet() == 2) {
                asked.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // answer now
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // The body length is sent with the headers, so the response is not chunked.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ActivityController<NewsSiniorjiActivity> ctl = Robolectric.buildActivity(NewsSiniorjiActivity.class).create();
            setField(ctl.get(), "finalUrl", base);
            ctl.start().resume().visible();
            ListView lv = ctl.get().findViewById(R.id.listViewNewsSiniorji);
            // The first td's background is outside slike/novice and its link is no article, so two
            // items, not three, are expected.
            waitFor(() -> lv.getAdapter().getCount() == 2);
            // The items follow the image order on the page, so id 2 comes first although its title
            // appears last.
            RssItem two = (RssItem) lv.getAdapter().getItem(0), one = (RssItem) lv.getAdapter().getItem(1);
            // "Druga" has no subtitle, so its description stays null; its link and image are
            // resolved against the page's base, and scraped items carry type 1.
            assertEquals("Druga|null|" + base + "/novica.php?id=2|" + base + "/slike/novice/2.jpg|1",
                    two.getTitle() + "|" + two.getDescription() + "|" + two.getLink() + "|" + two.getEnclosureUrl() + "|" + two.getType());
            assertEquals("Prva|Podnaslov 1|" + base + "/novica.php?id=1", one.getTitle() + "|" + one.getDescription() + "|" + one.getLink());

            // A new scrape while the rows show: they stay drawn until it is in.
            ctl.get().didPressBtnFetchNews(lv);
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            shadowOf(lv).populateItems();
            // With the scrape still pending, the two rows from the first scrape must still be
            // drawn.
            assertEquals(2, lv.getChildCount());
        } finally {
            // Releasing before stop lets a handler still held in await return, so stop does not
            // wait on it.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared on the
     * activity class itself, not inherited; setAccessible allows writing a private field.
     */
    private static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
