package com.evvatec.MojPlus.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.evvatec.MojPlus.helper.Common;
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

            for(RssItem obj : handleXml.rssItemsArr) {
                obj.setDbNews(false);
                newsHolderArr.add(obj);
            }

            boolean exist = false;
            List<RssItem> numbersFromDB = dbHandler.getNews();
            Common.log("num_db" + numbersFromDB.size());

          for(RssItem obj : numbersFromDB) {
                // keep stored items that are no longer in the feed
                for (RssItem addedObj : newsHolderArr) {
                    if (obj.getTitle().equals(addedObj.getTitle())) {
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    obj.setDbNews(true);
                    newsHolderArr.add(obj);
                }
                exist =false;
            }

          removeExtraNews(newsHolderArr);

          Collections.sort(newsHolderArr, new NewsComparator());

          dbHandler.deleteNewsAll();
          dbHandler.addNews(newsHolderArr);

          for( RssItem obj : newsHolderArr) {
              Image.downloadNews(context, 4, obj.getEnclosureUrl());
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

    private void removeExtraNews(List<RssItem> newsHolderArr){
        Common.log("num:" + newsHolderArr.size());
        List<RssItem> newsHolderArrTmp = new ArrayList<>();
        for(RssItem obj : newsHolderArr) {
            newsHolderArrTmp.add(obj);
        }

        newsHolderArr.clear();

        int novice = 0;
        int sportal = 0;
        int trendi = 0;
        int avtomoto = 0;
        for(int i=0; i<newsHolderArrTmp.size(); i++){
            RssItem obj = newsHolderArrTmp.get(i);
            if(obj.getCategory().toLowerCase().contains("novice")){
                novice++;
                if(novice <= 15) {
                    newsHolderArr.add(obj);
                }
            } else if(obj.getCategory().toLowerCase().contains("sportal")){
                sportal++;
                if(sportal <= 15) {
                    newsHolderArr.add(obj);
                }
            } else if(obj.getCategory().toLowerCase().contains("trendi")){
                trendi++;
                if(trendi <= 15) {
                    newsHolderArr.add(obj);
                }
            } else if(obj.getCategory().toLowerCase().contains("avtomoto")){
                avtomoto++;
                if(avtomoto <= 15) {
                    newsHolderArr.add(obj);
                }
            }
        }
    }

}
