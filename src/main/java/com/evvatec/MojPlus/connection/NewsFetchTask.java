/*
 * Refreshes the cached news list: it parses the remote RSS feed and adds stored items whose titles
 * are not in the feed. It then caps each of four categories, sorts with NewsComparator, replaces
 * the database contents with the result and downloads each item's image. Feed items are marked
 * setDbNews(false) and carried-over stored items setDbNews(true). The merged list lives in
 * newsHolderArr, built on the worker thread and handed to the INews listener in onPostExecute.
 */
package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.Constants;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.HandleXML;
import com.evvatec.MojPlus.helper.Image;
import com.evvatec.MojPlus.helper.NewsComparator;
import com.evvatec.MojPlus.interfaces.INews;
import com.evvatec.MojPlus.model.RssItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsFetchTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private INews iNews;
    private HandleXML handleXml;

    private DBHandler dbHandler;

    /**
     * Owned by this task and passed as the result; if an exception stops doInBackground partway,
     * the listener receives whatever had been collected by then.
     */
    private List<RssItem> newsHolderArr;

    public NewsFetchTask(Context context, INews iNews){
        this.context = context;
        dbHandler = DBHandler.getInstance(context);
        this.iNews = iNews;

        newsHolderArr = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try{

            newsHolderArr.clear();

            handleXml = new HandleXML("https://portal.example/feeds/latest");
            handleXml.fetchXML();

            while(handleXml.isParsing) ;

            for(RssItem item : handleXml.rssItemsArr) {
                item.setDbNews(false);
                newsHolderArr.add(item);
            }

            // Reset after every stored item so each one is checked against the list on its own.
            boolean exist = false;
            List<RssItem> newsFromDB = dbHandler.getNews();
            Common.log("num_db" + newsFromDB.size());

          for(RssItem item : newsFromDB) {
                // keep stored items that are no longer in the feed
                for (RssItem addedItem : newsHolderArr) {
                    // Titles are compared exactly; because carried-over items join the list as the
                    // loop goes on, a stored item whose title matches a feed item or an earlier
                    // stored item is dropped.
                    if (item.getTitle().equals(addedItem.getTitle())) {
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    item.setDbNews(true);
                    newsHolderArr.add(item);
                }
                exist =false;
            }

          // Capping runs before sorting, so the survivors in each category depend on list order:
          // feed items first in feed order, then stored items.
          removeExtraNews(newsHolderArr);

          Collections.sort(newsHolderArr, new NewsComparator());

          // The table is emptied and refilled with the capped list, so items cut by the cap are
          // removed from storage as well.
          dbHandler.deleteNewsAll();
          dbHandler.addNews(newsHolderArr);

          for( RssItem item : newsHolderArr) {
              // Images are fetched one after another on this worker thread, all before the
              // listener is called.
              Image.downloadNews(context, Image.TYPE_ICON_NEWS_SIOL, item.getEnclosureUrl());
          }


        }catch (Exception e){
            Common.exception(e);
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(iNews != null) {
            iNews.responseNews(newsHolderArr);
        }
    }

    /**
     * Rebuilds the given list in place, keeping at most NEWS_MAX_PER_CATEGORY items per category
     * on a first-come basis; with a cap of 10 and 12 items in one category, the first 10 stay.
     * Categories are matched by case-insensitive substring in the order tested, so an item
     * matching two names counts only toward the first, and an item matching none of the four is
     * dropped.
     */
    private void removeExtraNews(List<RssItem> newsHolderArr){
        Common.log("num:" + newsHolderArr.size());
        // The items are copied first because the original list is cleared and refilled, and the
        // copy is what the loop walks.
        List<RssItem> newsHolderArrTmp = new ArrayList<>();
        for(RssItem item : newsHolderArr) {
            newsHolderArrTmp.add(item);
        }

        newsHolderArr.clear();

        int novice = 0;
        int sportal = 0;
        int trendi = 0;
        int avtomoto = 0;
        for(int i=0; i<newsHolderArrTmp.size(); i++){
            RssItem item = newsHolderArrTmp.get(i);
            if(item.getCategory().toLowerCase().contains("novice")){
                novice++;
                if(novice <= Constants.NEWS_MAX_PER_CATEGORY) {
                    newsHolderArr.add(item);
                }
            } else if(item.getCategory().toLowerCase().contains("sportal")){
                sportal++;
                if(sportal <= Constants.NEWS_MAX_PER_CATEGORY) {
                    newsHolderArr.add(item);
                }
            } else if(item.getCategory().toLowerCase().contains("trendi")){
                trendi++;
                if(trendi <= Constants.NEWS_MAX_PER_CATEGORY) {
                    newsHolderArr.add(item);
                }
            } else if(item.getCategory().toLowerCase().contains("avtomoto")){
                avtomoto++;
                if(avtomoto <= Constants.NEWS_MAX_PER_CATEGORY) {
                    newsHolderArr.add(item);
                }
            }
        }
    }

}
