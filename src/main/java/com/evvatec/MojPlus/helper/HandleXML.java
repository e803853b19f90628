/*
 * Downloads an RSS document over HTTPS on a background thread and turns each item element into an
 * RssItem appended to rssItemsArr. fetchXML opens the connection and hands a pull parser to
 * parseXMLAndStoreIt. That method walks the events in order. It holds the text of the latest TEXT
 * event, copies it into a field when a known tag ends, and copies those fields into the current
 * RssItem when an item ends. isParsing turns false once the worker finishes or fails, so readers
 * can poll it before reading the list that the worker thread filled.
 */
package com.evvatec.MojPlus.helper;

import android.content.Context;

import com.evvatec.MojPlus.model.RssItem;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleXML {

    /**
     * Holds the item currently being filled; each item start tag replaces it with a new RssItem.
     */
    private RssItem rssItem;

    /**
     * These start as the tag names. The getters return those names until a matching element has
     * ended. Each item's start empties them, so an item takes only its own elements.
     */
    private String title = "title";
    private String link = "link";
    private String description = "description";
    private String category = "category";
    private String enclosure = "enclosure";
    private String pubDate = "pubDate";

    private String urlString = null;
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Starts true and becomes false when the end of the document is reached, or when fetching or
     * parsing throws.
     */
    public volatile boolean isParsing = true;
    /**
     * Items are kept in document order. The list is only ever appended to, so a second fetchXML on
     * the same object adds to the earlier results.
     */
    public ArrayList<RssItem> rssItemsArr = new ArrayList<>();
    private Context context;

    /**
     * Only stores the URL; nothing is fetched until fetchXML is called.
     */
    public HandleXML(String url) {
        this.context = context;
        this.urlString = url;
    }

    /**
     * Returns the tag name "title" until a title element has ended. After that it returns the text
     * of the last title that ended, which may be an item's title rather than the channel's.
     */
    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Starts from the parser's current event and runs until END_DOCUMENT. text keeps only the most
     * recent TEXT event, so an empty element such as a bare title takes whatever whitespace or
     * text came before it.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name != null && name.equals("item")) {
                            rssItem = new RssItem();
                            rssItem.setType(0);
                            title = link = description = category = pubDate = "";
                        } else if (name.equals("enclosure")) {
                            String enclosureUrl = myParser.getAttributeValue(null, "url");
                            rssItem.setEnclosureUrl(enclosureUrl);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        Common.log("text:"+text);
                        break;

                    case XmlPullParser.END_TAG:
                        // Channel-level title, link and description also overwrite these fields.
                        // An item without one of these elements keeps the empty value set at its
                        // start.
                        if (name.equals("title")) {
                            this.title = text;
                        } else if (name.equals("link")) {
                            this.link = text;
                        } else if (name.equals("description")) {
                            this.description = text;
                        } else if (name.equals("category")) {
                            this.category = text;
                        } else if (name.equals("pubDate")) {
                            this.pubDate = text;
                        }

                        // Each item end copies the collected fields into its own RssItem, and the
                        // next start tag creates a fresh object, so list entries do not share
                        // values.
                        if (name.equals("item") && rssItem != null) {
                            rssItem.setTitle(this.title);
                            rssItem.setLink(this.link);
                            rssItem.setDescription(this.description);
                            rssItem.setCategory(this.category);
                            rssItem.setTimestamp(this.pubDate);
                            rssItemsArr.add(rssItem);
                        }

                        break;
                }
                event = myParser.next();
            }
            // The flag is cleared on both normal end and failure, so a poller does not wait
            // forever. Items added before an error stay in the list.
            isParsing = false;
        } catch (Exception e) {
            e.printStackTrace();
            isParsing = false;
        }
    }

    /**
     * Returns at once. Download and parsing run on a new thread, and their completion shows only
     * through isParsing.
     */
    public void fetchXML() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Common.log("newsURL::" + urlString);
                    URL url = new URL(urlString);
                    // Because of this cast, an http URL throws ClassCastException, which the catch
                    // below handles by clearing isParsing.
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    // A 10-second read timeout and a 15-second connect timeout apply, and either
                    // one expiring throws into the same catch.
                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    conn.connect();
                    InputStream stream = conn.getInputStream();

                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();

                    // With namespace processing off, getName returns prefixed names as written, so
                    // only unprefixed tags match the plain names checked in parseXMLAndStoreIt.
                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myparser.setInput(stream, "UTF-8");

                    parseXMLAndStoreIt(myparser);
                    // parseXMLAndStoreIt catches its own errors, so the stream is closed here even
                    // when parsing fails.
                    stream.close();
                } catch (Exception e) {
                    Common.exception(e);
                    isParsing = false;
                }
            }
        });

        thread.start();
    }
}
