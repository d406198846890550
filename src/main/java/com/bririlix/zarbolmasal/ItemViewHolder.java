/*
 * Holds one list row's views, each looked up once by id when the holder is created, so binding can
 * fill the title, id, counter, favourite star, visit count and both ad frames without searching
 * again.
 */
package com.bririlix.zarbolmasal;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

// Extends the RecyclerView.ViewHolder class.

class ItemViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout adContainer;
    /**
     * The ad content is placed in this inner frame inside adContainer, and the adapter keys saved
     * ad views by it.
     */
    public FrameLayout adContainerChild;
    public TextView titleView;
    public TextView catIdView;
    public TextView counterView;
    public ImageView favView;
    public TextView countView;
    public LinearLayout countBox;
    /**
     * The adapter writes the adapter position of the last bind here.
     */
    public int position;

    public ItemViewHolder(View view) {
        super(view);
        // Setup any view that will be unique to each item
        titleView = (TextView) view.findViewById(R.id.title);
        catIdView = (TextView) view.findViewById(R.id.cat_id);
        counterView = (TextView) view.findViewById(R.id.tv_counter);
        favView = (ImageView) view.findViewById(R.id.Fav);
        countView = (TextView) view.findViewById(R.id.tv_count);
        countBox = (LinearLayout) view.findViewById(R.id.box_count);
        adContainer = (FrameLayout) view.findViewById(R.id.magnet_ads_container);
        adContainerChild = (FrameLayout) view.findViewById(R.id.magnet_ads_container_child);
    }

}
