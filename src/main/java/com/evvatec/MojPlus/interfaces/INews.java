/*
 * Callback that delivers the news response as a list of RssItem objects.
 */
package com.evvatec.MojPlus.interfaces;

import com.evvatec.MojPlus.model.RssItem;

import java.util.List;

public interface INews {
	public void responseNews(List<RssItem> rssItems);
}
