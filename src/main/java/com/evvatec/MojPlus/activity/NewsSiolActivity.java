/*
 * Shows news items parsed from one RSS feed, narrowed to the category chosen by the launching
 * intent. On each resume the feed is fetched when Wi-Fi is connected; otherwise the last saved
 * items are read from the local database. A fetch first fills the list with every parsed item. A
 * background task then downloads each item's enclosure image, replaces the stored items with the
 * full unfiltered set and filters the list for display. Tapping a row opens a detail screen with
 * the item's link.
 */
package com.evvatec.MojPlus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.HandleXML;
import com.evvatec.MojPlus.helper.Image;
import com.evvatec.MojPlus.model.RssItem;
import com.evvatec.MojPlus.row.NewsAdapter;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class NewsSiolActivity extends AppCompatActivity {

    /**
     * Extra key under which the tapped item's link is passed to the detail screen.
     */
    public static final String URL_NEWS_LINK = "urlNewsLink";

    private HandleXML handleXml;
    private ListView listViewNews;

    private String finalUrl = "http://siol.net/feeds/latest";

    /**
     * Backing list held by the adapter, so it is cleared and refilled in place rather than
     * replaced; its positions match the list rows.
     */
    private List<RssItem> newsArr;
    private NewsAdapter adapter;

    private DBHandler dbHandler;
    private int category;  // 0 = SIOL; 2 = SPORTAL; 3 = TRENDI; 4 = AVTOMOTO

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_news_siol);

        dbHandler = DBHandler.getInstance(this);
        newsArr = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When extras exist but carry no "category" key, getInt yields 0.
            category = extras.getInt("category");
        } else {
            category = Constants.NEWS_CATEGORY_LATEST;
        }

        listViewNews = (ListView) findViewById(R.id.listViewNews);
        adapter = new NewsAdapter(this, R.layout.row_news, newsArr);
        listViewNews.setAdapter(adapter);
        listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RssItem rss = newsArr.get(position);
                Intent intent = new Intent(NewsSiolActivity.this, NewsDetailActivity.class);
                intent.putExtra(URL_NEWS_LINK, rss.getLink());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including right after onCreate, so returning from the detail
        // screen fetches again.
        if (Common.isWifiConnected(this)) {
            fetchFromWeb();
        } else {
            Common.toastForUser(this, "Ste brez spletne povezave.");
            loadFromDB();
        }

    }

    public void didPressFetchNews(View view) {
        fetchFromWeb();
    }

    private void fetchFromWeb() {
        handleXml = new HandleXML(finalUrl);
        handleXml.fetchXML();
        // Spins until the parser clears isParsing, so rssItemsArr is read only after parsing has
        // ended.
        while (handleXml.isParsing) {
        }

        newsArr.clear();
        // At this point every parsed item is shown, whatever the category.
        for (RssItem item : handleXml.rssItemsArr) {
            newsArr.add(item);
        }
        adapter.notifyDataSetChanged();

        // The filtered items reach the screen after the task's onPostExecute filters them and
        // notifies the adapter again.
        new DownloadImageTask().execute();
    }

    /**
     * The database holds the unfiltered set saved by the download task, so the category filter is
     * applied here while copying.
     */
    private void loadFromDB() {
        newsArr.clear();
        List<RssItem> itemsDB = dbHandler.getNews();
        Common.log("sice:" + itemsDB.size());

        for (RssItem item : itemsDB) {
            // Matching is a case-insensitive substring test on the item's category text. For
            // example, "Sportal/Nogomet" lowercases to "sportal/nogomet" and passes the SPORTAL
            // test. A category value that matches none of the branches adds nothing and leaves the
            // list empty.
            if (category == Constants.NEWS_CATEGORY_LATEST) {
                newsArr.add(item);
            } else {
                if (category == Constants.NEWS_CATEGORY_SPORTAL) {  // SPORTAL
                    if (item.getCategory().toLowerCase().contains("sportal"))
                        newsArr.add(item);
                } else if (category == Constants.NEWS_CATEGORY_TRENDI) { // TRENDI
                    if (item.getCategory().toLowerCase().contains("trendi"))
                        newsArr.add(item);
                } else if (category == Constants.NEWS_CATEGOTY_AVTO_MOTO) { // AVTOMOTO
                    if (item.getCategory().toLowerCase().contains("avtomoto"))
                        newsArr.add(item);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // One try wraps the whole loop, so the first failing download stops the loop and later
            // items get no image fetched.
            try {
                for (RssItem item : newsArr) {
                    Image.downloadNews(NewsSiolActivity.this, Image.TYPE_ICON_NEWS_SIOL, item.getEnclosureUrl());
                }
            } catch (Exception e) {
                Common.exception(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An empty fetch keeps the previously stored items, so the offline path still has
            // data. Saving happens before filtering, so the database receives every item of the
            // feed.
            if (!newsArr.isEmpty()) {
                dbHandler.deleteNewsAll();
                dbHandler.addNews(newsArr);
            }

            // The copy lets newsArr be cleared and refilled from it with the same filter that
            // loadFromDB uses.
            List<RssItem> tmpArr = new ArrayList<>();
            for (RssItem item : newsArr) {
                tmpArr.add(item);
            }

            newsArr.clear();

            for (RssItem item : tmpArr) {
                if (category == Constants.NEWS_CATEGORY_LATEST) {
                    newsArr.add(item);
                } else {
                    if (category == Constants.NEWS_CATEGORY_SPORTAL) {  // SPORTAL
                        if (item.getCategory().toLowerCase().contains("sportal"))
                            newsArr.add(item);
                    } else if (category == Constants.NEWS_CATEGORY_TRENDI) { // TRENDI
                        if (item.getCategory().toLowerCase().contains("trendi"))
                            newsArr.add(item);
                    } else if (category == Constants.NEWS_CATEGOTY_AVTO_MOTO) { // AVTOMOTO
                        if (item.getCategory().toLowerCase().contains("avtomoto"))
                            newsArr.add(item);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }


}
