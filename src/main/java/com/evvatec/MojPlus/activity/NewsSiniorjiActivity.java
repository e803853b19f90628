/*
 * Scrapes the news page of a fixed web site with Jsoup and shows the results with the same row
 * layout and adapter as the main news screen. GrabberTask runs on resume or from the fetch button
 * when Wi-Fi is on. It collects image cells, title links and description links into three
 * ScrapeData lists, joins them by href into RssItem objects, and hands them to newsArr on the UI
 * thread. It then starts DownloadImageTask, which fetches each item's enclosure image through
 * Image and refreshes the list. Tapping an item opens NewsDetailActivity with the absolute link.
 */
package com.evvatec.MojPlus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.HandleXML;
import com.evvatec.MojPlus.helper.Image;
import com.evvatec.MojPlus.model.RssItem;
import com.evvatec.MojPlus.row.NewsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsSiniorjiActivity extends AppCompatActivity {

    private List<RssItem> newsArr;
    /**
     * Activity-level lists cleared at the start of each scrape; within them, only the href ties an
     * image, a title and a description together.
     */
    private ArrayList<ScrapeData> titleArr, descriptionArr, imageArr;
    private HandleXML handleXml;
    private ListView listViewNews;
    private NewsAdapter adapter;
    private RssItem rssItem;
    /**
     * Base for absolute URLs: the scraped href or image path is appended after a "/", e.g. href
     * "x.php" gives base + "/x.php".
     */
    private String finalUrl = "http://www.seniorji.info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_siniorji);

        newsArr = new ArrayList<>();

        titleArr = new ArrayList<>();
        descriptionArr = new ArrayList<>();
        imageArr = new ArrayList<>();

        // set listView
        listViewNews = (ListView) findViewById(R.id.listViewNewsSiniorji);

        adapter = new NewsAdapter(this, R.layout.row_news, newsArr);
        listViewNews.setAdapter(adapter);

        listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes newsArr, which only changes on the UI thread in onPostExecute.
                RssItem item = newsArr.get(position);

                Intent intent = new Intent(NewsSiniorjiActivity.this, NewsDetailActivity.class);
                intent.putExtra(NewsMainActivity.URL_NEWS_LINK, item.getLink());
                startActivity(intent);
            }
        });

        Common.log("onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A scrape starts on every resume, including a return from a detail screen, and replaces
        // the list when it finishes.
        if (Common.isWifiConnected(this)) {
            new GrabberTask().execute();
        } else {
            Common.toast(this, "Ste brez spletne povezave.");
        }
    }

    /*
        Custom
     */

    public void didPressBtnFetchNews(View view) {
        if (!Common.isWifiConnected(this)) {
            Common.toast(this, "Ste brez spletne povezave.");
            return;
        }

        new GrabberTask().execute();
    }

    /**
     * Holds one scraped fragment; each instance fills only the fields its source supplies: image
     * path and href, title and href, or description and href.
     */
    class ScrapeData {
        private String title, description, href, imgSuffix;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getImgSuffix() {
            return imgSuffix;
        }

        public void setImgSuffix(String imgSuffix) {
            this.imgSuffix = imgSuffix;
        }
    }

    /**
     * Any exception stops the scrape where it is, but the partly filled lists are kept.
     * onPostExecute() still runs, shows the scraped items and starts the image download.
     */
    class GrabberTask extends AsyncTask<Void, Void, Void> {
        // Filled off the UI thread; newsArr, which the list shows, changes only in onPostExecute.
        private List<RssItem> scrapedArr = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // images, titles and descriptions are scraped separately and joined by their link
            try {
                // init
                scrapedArr.clear();
                titleArr.clear();
                descriptionArr.clear();
                imageArr.clear();

                // A blocking network call, made here because doInBackground runs off the UI
                // thread; a failure jumps to the catch and leaves scrapedArr empty, so the list is
                // cleared.
                Document doc = Jsoup.connect(finalUrl).get();

                // images
                Elements elementsWithImageTag = doc.select("td"); // there are other elements, but we only need <td>
                // Only <td> cells with a background attribute count, and the path must contain
                // "slike/novice" and end in ".jpg", compared in lower case after trimming. The
                // first <a> inside the cell supplies the href used later as the join key.
                for (Element e : elementsWithImageTag) {
                    if (e.hasAttr("background")) {
                        String image = e.attr("background");

                        if (image.toLowerCase().contains("slike/novice") && image.toLowerCase().trim().endsWith(".jpg")) {
                            Common.log("image:" + image);

                            Elements linkOfImage = e.select("a");
                            Element el = linkOfImage.first();
                            String href = el.attr("href");

                            ScrapeData data = new ScrapeData();
                            data.setImgSuffix(image.trim());
                            data.setHref(href);

                            imageArr.add(data);
                        }
                    }
                }

                // title + description, both share common <a>
                Elements links = doc.select("a");
                // A single pass over all links; a link carrying both classes adds one entry to
                // each list.
                for (int i = 0; i < links.size(); i++) {
                    Element link = links.get(i);

                    if (link.hasClass("naslov_novice")) {
                        String title = link.text();
                        Common.log("title:" + title);

                        String href = link.attr("href");

                        ScrapeData data = new ScrapeData();
                        data.setTitle(title);
                        data.setHref(href);

                        titleArr.add(data);
                    }

                    if (link.hasClass("podnaslov_novice")) {
                        String subtitle = link.text();
                        Common.log("description:" + subtitle);

                        String href = link.attr("href");

                        ScrapeData data = new ScrapeData();
                        data.setDescription(subtitle);
                        data.setHref(href);

                        descriptionArr.add(data);
                    }
                }

                // build up all data
                for (ScrapeData img : imageArr) {
                    RssItem item = new RssItem();
                    item.setType(1);
                    item.setLink(finalUrl + "/" + img.getHref());
                    item.setEnclosureUrl(finalUrl + "/" + img.getImgSuffix());

                    // The first title with an equal href wins; later duplicates are ignored.
                    for (ScrapeData title : titleArr)
                        if (img.getHref().equals(title.getHref())) {
                            item.setTitle(title.getTitle());
                            break;
                        }

                    for (ScrapeData description : descriptionArr)
                        if (img.getHref().equals(description.getHref())) {
                            item.setDescription(description.getDescription());
                            break;
                        }

                    scrapedArr.add(item);
                }

                Common.log("" + links.attr("href"));

                for (RssItem item : scrapedArr) {
                    Common.log(item.getTitle());
                    Common.log(item.getDescription());
                    Common.log(item.getLink());
                    Common.log("_____________");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The list is refilled in place on the UI thread, so the adapter's reference stays
            // valid and no other thread sees a half-built list.
            newsArr.clear();
            newsArr.addAll(scrapedArr);
            adapter.notifyDataSetChanged();

            // download images
            new DownloadImageTask().execute();
        }
    }

    class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Downloads run one after another; an exception stops the remaining downloads and
                // is passed to Common.exception, and onPostExecute still refreshes the list.
                for (RssItem item : newsArr) {
                    Image.downloadNews(NewsSiniorjiActivity.this, Image.TYPE_ICON_NEWS_SINIOR, item.getEnclosureUrl());
                }
            } catch (Exception e) {
                Common.exception(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The items appeared after scraping; this refresh shows their downloaded images.
            adapter.notifyDataSetChanged();
        }
    }
}
