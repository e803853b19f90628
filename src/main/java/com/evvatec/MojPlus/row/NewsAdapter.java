/*
 * Binds a list of RssItem entries to news rows. Each getView call builds a fresh row and fills its
 * date, title, category and thumbnail from the item at that position, using three fonts loaded
 * once in the constructor. Thumbnails are read from the app's private files directory, in a folder
 * chosen by the item's type.
 */
package com.evvatec.MojPlus.row;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.RssItem;

import java.util.List;

public class NewsAdapter extends ArrayAdapter {

    private Context   context;
    private List<RssItem> rssItemsArr;
    private Typeface fontMd,fontReg,fontSemiBold;

    public NewsAdapter(Context context, int rowLayoutResId, List<RssItem> rssItemsArr) {
        super(context, rowLayoutResId, rssItemsArr);
        this.context       = context;
        this.rssItemsArr   = rssItemsArr;

        // Typefaces are loaded from assets once per adapter, not once per row, and every row
        // shares these instances.
        fontMd          = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Md.otf");
        fontReg         = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Rg.otf");
        fontSemiBold    = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Sb.otf");

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row always comes from R.layout.row_news, and convertView is not used. Passing false
        // for attachToRoot lets the list itself add the row to parent.
        View        row 		= inflater.inflate(R.layout.row_news, parent, false);

        TextView     tv_datetime   = (TextView)   row.findViewById(R.id.tvDateNews);
        View         view_line     = row.findViewById(R.id.viewLineDate);
        TextView     tv_title      = (TextView) row.findViewById(R.id.tvTitleNews);
        TextView     tv_category      = (TextView) row.findViewById(R.id.tvCatagoryNews);
        ImageView    imgNews       = (ImageView)  row.findViewById(R.id.imgNewsThumb);

        tv_datetime.setTypeface(fontReg);
        tv_title.setTypeface(fontReg);
        tv_category.setTypeface(fontSemiBold);

        // position indexes the same list that was handed to the superclass, so it stays within
        // rssItemsArr's bounds.
        RssItem rssItem = rssItemsArr.get(position);

        //datum
        tv_datetime.setVisibility(rssItem.isDateToShow() ? View.VISIBLE : View.GONE);
        // When isDateToShow is false, both the date and its divider line become GONE and take no
        // space, but the date text is still set below.
        view_line.setVisibility(  rssItem.isDateToShow() ? View.VISIBLE : View.GONE);
        tv_datetime.setText(DateHelper.transformRssDate(rssItem.getTimestamp()));

        //naslov
        tv_title.setText(rssItem.getTitle());

        //kategorija
        String category = rssItem.getCategory() != null ? rssItem.getCategory() : "";
        try {
            // Keeps only the text after the last slash, so "news/sport" becomes "sport". With no
            // slash, lastIndexOf gives -1, +1 gives 0, and the whole string stays. A null category
            // has already become "", which gives an empty label.
            category = category.substring(category.lastIndexOf("/") + 1);
        }catch (Exception e){
            Common.exception(e);
        }
        tv_category.setText(category.toUpperCase());

        //slika
        String filename = Common.getImageNameFromUrlAddress(rssItem.getEnclosureUrl());
        // Type 0 reads from news_siol and any other type from news_sinior, with the file name that
        // Common derives from the enclosure URL. Drawable.createFromPath returns null when the
        // file is absent or can't be decoded, which leaves the image empty.
        imgNews.setImageDrawable(Drawable.createFromPath(
                rssItem.getType() == 0 ?
                        context.getFilesDir() + "/news_siol/"+filename :
                        context.getFilesDir() + "/news_sinior/"+filename ));

        return row;

    }


}
