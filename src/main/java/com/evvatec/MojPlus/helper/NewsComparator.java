package com.evvatec.MojPlus.helper;

import com.evvatec.MojPlus.model.RssItem;

import java.util.Comparator;
import java.util.Date;

/**
 * Razvrstitev je od novejšega k starejšim novicam
 */
public class NewsComparator implements Comparator<RssItem> {

    /**
     * Sorts newest first. A timestamp that fails to parse sorts after every parsed one.
     */
    @Override
    public int compare(final RssItem o1, final RssItem o2) {
        Date dateO1 = DateHelper.getDateFromRssDate(o1.getTimestamp());
        Date dateO2 = DateHelper.getDateFromRssDate(o2.getTimestamp());
        if(dateO1 != null && dateO2 != null){
            return dateO2.compareTo(dateO1);
        }
        return (dateO1 == null ? 1 : 0) - (dateO2 == null ? 1 : 0);
    }
}
