/*
 * Binds the rows of a cursor into list items and places native ads from two networks at randomly
 * chosen item positions. The constructor draws a position and a network for each ad slot once,
 * into adTypes. bindView looks up the holder's adapter position there and then hides the item's ad
 * frame, reattaches an ad view loaded earlier, or starts a new load. The load listeners run later
 * and write results into adStatus by position. adContainers and backupAdViews keep the frames last
 * bound for each slot, so callbacks and later binds can find them.
 */
package com.bririlix.zarbolmasal;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.magnetadservices.sdk.BadImplementationException;
import com.magnetadservices.sdk.MagnetAdLoadListener;
import com.magnetadservices.sdk.MagnetNativeAdvanced;
import com.magnetadservices.sdk.MagnetNativeViewBinder;

import com.bririlix.zarbolmasal.common.AppHelper;
import com.bririlix.zarbolmasal.util.Logger;

import ir.tapsell.sdk.nativeads.TapsellNativeBannerAd;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoadListener;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class AdCursorAdapter extends CursorRecyclerAdapter<ItemViewHolder> {

    /**
     * Applied to the title, counter and visit count text on every bind, and to both text views of
     * each inflated Magnet ad layout.
     */
    Typeface typeface;
    private Context context;
    private int layoutId;
    private String[] fromColumns;
    /**
     * Column index for each name in fromColumns, in the same order. It is rebuilt whenever the
     * cursor is swapped and is null while there is no cursor.
     */
    private int[] columnIndices;
    /**
     * Load state per ad position. 1 means an ad was shown. -1 follows a failure, or a saved frame
     * found detached. 0 follows a Magnet ad that arrived for a slot no longer mapped to Magnet. A
     * missing key is read as 0.
     */
    private final HashMap<Integer, Integer> adStatus = new HashMap<>();
    /**
     * Ad slot positions mapped to the network drawn for each. buildAdPositions fills it and the
     * rest of the class only reads it, so a position absent here never shows an ad.
     */
    private final HashMap<Integer, AppConstants.AdNetwork> adTypes = new HashMap<>();
    /**
     * Outer ad frame of the holder most recently bound at each ad position. Load callbacks look it
     * up by position to tag it and make it visible.
     */
    private final HashMap<Integer, ViewGroup> adContainers = new HashMap<>();
    /**
     * Inner frame that receives the ad content for each position. Holders are recycled, so one
     * frame can be stored under several slots; bindView removes the stale ones.
     */
    private final HashMap<Integer, ViewGroup> backupAdViews = new HashMap<>();

    /**
     * priorities needs at least three entries: weights for a disabled slot (index 0), Tapsell (1)
     * and Magnet (2). maxAdsUnits is the number of ad slots to draw. A null cursor leaves the
     * column indices null.
     */
    public AdCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int maxAdsUnits, int[] priorities) {
        super(c);
        this.context = context;
        layoutId = layout;
        typeface = AppUtils.getTypeface(context, "");
        fromColumns = from;
        resolveColumnIndices(c, fromColumns);
        buildAdPositions(maxAdsUnits, priorities);
    }

    /**
     * Maps each name in from to its column index in c, reusing the array when its length already
     * matches. getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from
     * the cursor.
     */
    private void resolveColumnIndices(Cursor c, String[] from) {
        if (c != null) {
            int count = from.length;
            if (columnIndices == null || columnIndices.length != count) {
                columnIndices = new int[count];
            }
            for (int idx = 0; idx < count; idx++) {
                columnIndices[idx] = c.getColumnIndexOrThrow(from[idx]);
            }
        } else {
            columnIndices = null;
        }
    }

    /**
     * Picks the network for each slot from cumulative weights. With priorities {1,2,3}, pTapsell
     * is 2, pMagnet is 5 and pTotal is 6. A draw of r from randomInRange(1, 6) picks Tapsell for r
     * <= 2, Magnet for 3..5 and disabled above that. A maxAdsUnits of 0 never enters the loop, so
     * the division by it never runs.
     */
    private void buildAdPositions(int maxAdsUnits, int[] priorities) {
        final int pTapsell = priorities[1];
        final int pMagnet = pTapsell + priorities[2];
        final int pTotal = priorities[0] + pMagnet; //  sum(probabilities) == pTotal

        // The first step of 6 turns this -4 into 2, so the first window is 2..4.
        int cur = -4; // start value
        int maxPosDiff = 2;
        int windowStart, windowEnd, rndAdType;
        AppConstants.AdNetwork adNetwork;
        for (int i = 0; i < maxAdsUnits; i++) {
            rndAdType = AppHelper.randomInRange(1, pTotal);

            if (rndAdType <= pTapsell) {
                adNetwork = AppConstants.AdNetwork.AD_TapSell;
            } else if (rndAdType <= pMagnet) {
                adNetwork = AppConstants.AdNetwork.AD_Magnet;
            } else {
                adNetwork = AppConstants.AdNetwork.AD_DISABLE;
            }
            // Each window starts 6 past the previous pick, so positions strictly increase and no
            // two slots share a key if randomInRange stays within windowStart..windowEnd.
            cur += 6;
            windowStart = cur;
            windowEnd = maxPosDiff + cur;
            Logger.logDebug("AAA_AD", " id111= " + windowStart + "   id2222= " + windowEnd);
            // The picked position becomes the base for the next window. With a pick of 3 and 10
            // units, the next window is 9..26.
            cur = AppHelper.randomInRange(windowStart, windowEnd);
            adTypes.put(cur, adNetwork);
            // Only the first window has width 2. Later windows widen to 170 / maxAdsUnits using
            // integer division, for example 17 for 10 units or 56 for 3.
            maxPosDiff = 170 / maxAdsUnits;
        }
        Logger.logDebug("AAA_AD", " adPositionList=   " + adTypes.toString());
    }

    /**
     * Re-resolves the column indices before handing the cursor to the base class, so the array
     * matches the new cursor's columns. A null cursor clears the array.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        Logger.logDebug("AAA_AD", "Cursor c==" + (cursor != null ? cursor.getCount() : 0));
        resolveColumnIndices(cursor, fromColumns);
        return super.swapCursor(cursor);
    }

    /**
     * Fills the row views from the cursor's current row, then handles the ad frame for the
     * holder's adapter position. The result depends on adTypes and adStatus at that position: hide
     * the frame, restore a saved ad view, or request a new ad.
     */
    @Override
    public void bindView(final ItemViewHolder holder, final Cursor cursor) {
        // Setup the variables in the ViewHolder class.
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        holder.titleView.setTypeface(typeface);
        holder.titleView.setText(title);

        String _id = cursor.getString(cursor.getColumnIndex("_id"));
        holder.catIdView.setText(_id);

        holder.counterView.setText(cursor.getPosition() + 1 + "");// starts with zero
        holder.counterView.setTypeface(typeface);

        if (cursor.getInt(cursor.getColumnIndex("fav")) == 1) {
            holder.favView.setImageResource(R.drawable.star1);
        } else {
            holder.favView.setImageResource(R.drawable.star2);
        }

        int visit = cursor.getInt(cursor.getColumnIndex("visit"));
        holder.countView.setText(visit + "");
        holder.countView.setTypeface(typeface);
        // INVISIBLE, unlike GONE, keeps the box's space, so rows with and without visits lay out
        // the same.
        if (visit > 0) {
            holder.countBox.setVisibility(View.VISIBLE);
        } else {
            holder.countBox.setVisibility(View.INVISIBLE);
        }

        //magnet_ads_container visibility handle:
        final int position = holder.getAdapterPosition();
        holder.position = position;
        // Only positions drawn in buildAdPositions carry an ad. Every other row falls through to
        // the final GONE.
        if (adTypes.containsKey(position)) {
            Logger.logDebug("AAA_AD", "position=" + position + "   containsKey=" + adTypes.containsKey(position) +
                    "   AD_TYPE=" + String.valueOf(adTypes.get(position)));
            final AppConstants.AdNetwork adType = adTypes.get(position);

            int ad_backup_stat;
            // With no recorded status the slot counts as 0, meaning nothing has loaded yet.
            if (adStatus.containsKey(position))
                ad_backup_stat = adStatus.get(position);
            else
                ad_backup_stat = 0;

            if (adType == AppConstants.AdNetwork.AD_DISABLE) {
                Logger.logDebug("AAA_AD", "disable item");
                holder.adContainer.setVisibility(View.GONE);
                return;
            } else Logger.logDebug("AAA_AD", "ad_backup_stat=" + ad_backup_stat);

            //Usage: RemoveView when: backup-stat=DONE + backup-not-empty
            if (ad_backup_stat == 1) {
                if (adType == AppConstants.AdNetwork.AD_TapSell
                        && backupAdViews.containsKey(position)) {
                    //TAPSELL recycle in DONE status
                    View savedAdView = backupAdViews.get(position);
                    // A saved frame with no parent is treated as lost. Its status drops to -1 and
                    // execution continues past the restore block into a fresh Tapsell load below.
                    if (savedAdView == null || savedAdView.getParent() == null) {
                        adStatus.put(position, -1);//empty
                        Logger.logDebug("AAA_AD", "recover item " + position + " empty");
                        ad_backup_stat = -1;
                    } else {
                        Logger.logDebug("AAA_AD", "recover item tapsell pos " + position);
                        Logger.logWarning("AAA_AD", String.valueOf(savedAdView.getParent()));
                        // A View can have only one parent, so the saved frame is detached first;
                        // addView would otherwise throw IllegalStateException.
                        if (savedAdView.getParent() != null)
                            ((ViewGroup) savedAdView.getParent()).removeView(savedAdView);
                        Logger.logWarning("AAA_AD", String.valueOf(savedAdView));
                        // The frame is reattached only when a container was recorded for this
                        // slot. Otherwise the method returns and leaves the frame's visibility
                        // unchanged.
                        if (adContainers.get(position) != null) {
                            holder.adContainer.removeAllViews();
                            holder.adContainer.addView(savedAdView);
                            holder.adContainer.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                } else if (adType == AppConstants.AdNetwork.AD_Magnet
                        && backupAdViews.containsKey(position)) {
                    //MAGNET recycle in DONE status
                    View savedAdView = backupAdViews.get(position);
                    // Same rule as the Tapsell branch: a detached or missing frame marks the slot
                    // -1 and falls through to a new Magnet load.
                    if (savedAdView == null || savedAdView.getParent() == null) {
                        adStatus.put(position, -1);//empty
                        Logger.logDebug("AAA_AD", "recover item " + position + " empty");
                        ad_backup_stat = -1;
                    } else {
                        Logger.logDebug("AAA_AD", "backup_magnet_ads_container.get(position)="
                                + String.valueOf(adContainers.get(position)));
                        Logger.logDebug("AAA_AD", "recover item magnet pos=" + position);
                        Logger.logWarning("AAA_AD", String.valueOf(savedAdView.getParent()));

                        if (savedAdView.getParent() != null)
                            ((ViewGroup) savedAdView.getParent()).removeView(savedAdView);
                        Logger.logWarning("AAA_AD", String.valueOf(savedAdView));

                        if (adContainers.get(position) != null) {
                            Logger.logDebug("AAA_AD", "backup_magnet_ads_container != null " + position);
                            holder.adContainer.removeAllViews();
                            holder.adContainer.addView(savedAdView);
                            // Posted, so the large image is hidden on a later main-thread pass
                            // after this bind returns, as onReceive does for a fresh load.
                            holder.adContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView img = (ImageView) holder.adContainer.findViewById(R.id.img_ad4);
                                    if (img != null) img.setVisibility(View.GONE);
                                }
                            });
                            holder.adContainer.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
            }

            if (adType == AppConstants.AdNetwork.AD_Magnet || adType == AppConstants.AdNetwork.AD_TapSell) {
                // The child frame now serves this slot alone: a slot it showed before loses its ad
                // and asks for a new one when it is bound again.
                for (Integer slot : new ArrayList<>(backupAdViews.keySet())) {
                    // The frames are compared by reference, so a stale entry is any other slot
                    // whose saved frame is this holder's child frame. The key set is copied so
                    // entries can be removed while looping without a
                    // ConcurrentModificationException.
                    if (slot != position && backupAdViews.get(slot) == holder.adContainerChild) {
                        backupAdViews.remove(slot);
                        adStatus.remove(slot);
                    }
                }
            }

            if (adType == AppConstants.AdNetwork.AD_Magnet) {
                // The frames are recorded before the load starts, because the callbacks find them
                // only by position.
                adContainers.put(position, holder.adContainer);
                backupAdViews.put(position, holder.adContainerChild);

                Logger.logDebug("AAA_AD", "make item " + position + " in stat " + ad_backup_stat);
                if (backupAdViews.get(position) != null)
                    backupAdViews.get(position).removeAllViews();// clear for reuse

                // If the builder throws, nativeBinder stays null and is passed as null to
                // buildNativeAdView below.
                MagnetNativeViewBinder nativeBinder = null;
                try {
                    nativeBinder = new MagnetNativeViewBinder.Builder()
                            .adIndicativeId(R.id.img_ad3)
                            .iconImageId(R.id.img_ad2)
                            .titleId(R.id.txt_ad1)
                            .imageId(R.id.img_ad4)
                            .callToActionId(R.id.txt_ad2)
                            .build();
                } catch (BadImplementationException e) {
                    Logger.logInfo("AAA_AD", "Magnet error = " + e.getMessage());
                }

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; the layout reaches the ad library only through
                // buildNativeAdView.
                final FrameLayout adLayout = (FrameLayout) inflater.inflate(R.layout.ads_layout_magnet, null);
                ViewGroup.LayoutParams imParam = adLayout.findViewById(R.id.img_ad2).getLayoutParams();
                ((TextView) adLayout.findViewById(R.id.txt_ad1)).setTypeface(typeface);
                ((TextView) adLayout.findViewById(R.id.txt_ad2)).setTypeface(typeface);

                // The icon size is 44 dp converted to pixels for the screen density, for example
                // 88 px at density 2.0. The same value is used for both width and height.
                int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, context.getResources().getDisplayMetrics());
                imParam.height = imParam.width = iconSize;

                adLayout.findViewById(R.id.img_ad2).setLayoutParams(imParam);

                final MagnetNativeAdvanced advNativeAd = MagnetNativeAdvanced.create(context);
                advNativeAd.buildNativeAdView(adLayout, nativeBinder);

                // The ad is loaded into this slot's child frame, which was cleared above.
                if (backupAdViews.get(position) != null)
                    advNativeAd.load("YOUR_MAGNET_AD_UNIT_ID", backupAdViews.get(position));

                // Each callback uses the position captured at bind time instead of reading the
                // holder, whose position changes once it is recycled.
                advNativeAd.setAdLoadListener(new MagnetAdLoadListener() {
                    int adPosition = position;//do not change
                    FrameLayout adView = adLayout;//do not change

                    @Override
                    public void onFail(int code, String descr) {
                        // The failure status is posted to the main looper with no delay, so the
                        // map is written on the main thread whatever thread calls onFail.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adStatus.put(adPosition, -1);
                                Logger.logDebug("AAA_AD", "Magnet Native Ad onFail " + adPosition);
                                FlurryAgent.logEvent("Magnet:Native Ad Fail", true);
                            }
                        }, 0);
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onReceive() {
                        Logger.logDebug("AAA_AD", "Magnet Native Ad onReceive " + position);
                        Logger.logDebug("AAA_AD", "Magnet Native Ad onReceive " + adPosition);
                        // A negative captured position means the holder had no adapter position
                        // when it was bound, so the callback changes nothing.
                        if (adPosition >= 0) {
                            // Rechecks that the captured slot is still a Magnet slot before
                            // marking it done, hiding the large image and showing the container.
                            // The container's tag records the slot.
                            if (adTypes.containsKey(adPosition) && adTypes.get(adPosition) == AppConstants.AdNetwork.AD_Magnet) {
                                adStatus.put(adPosition, 1);//DONE
                                if (adView != null) {
                                    adView.findViewById(R.id.img_ad4).setVisibility(View.GONE);
                                }
                                if (adContainers.get(adPosition) != null) {
                                    adContainers.get(adPosition).setVisibility(View.VISIBLE);
                                    adContainers.get(adPosition).setTag(adPosition);
                                }
                                FlurryAgent.logEvent("Magnet:Native Ad Received", true);
                            } else {
                                // A status of 0 is not DONE, so the next bind of this position
                                // requests a new ad.
                                adStatus.put(adPosition, 0);
                                Logger.logDebug("AAA_AD", "MAGNET WRONG IN POSITION " + adPosition);
                            }
                        }
                    }

                    @Override
                    public void onPreload(int code, String descr) {
                        Logger.logDebug("AAA_AD", "Magnet Native Ad onPreload");
                    }
                });
                return;

            } else if (adType == AppConstants.AdNetwork.AD_TapSell) {
                adContainers.put(position, holder.adContainer);
                backupAdViews.put(position, holder.adContainerChild);


                // Requests a Tapsell banner with the list templates. On fill the ad goes into the
                // slot's child frame.
                new TapsellNativeBannerAdLoader.Builder()
                        .setContentViewTemplate(R.layout.tapsell_content_banner_ad_template_list)
                        .setAppInstallationViewTemplate(R.layout.tapsell_app_installation_banner_ad_template_list)
                        .loadAd(context, "YOUR_TAPSELL_ZONE_ID", new TapsellNativeBannerAdLoadListener() {
                            int adPosition = position;//do not change

                            @Override
                            public void onRequestFilled(TapsellNativeBannerAd tapsellNativeBannerAd) {
                                // Ad request is filled successfully and ad is ready to show :)
                                Logger.logDebug("AAA_AD", "Tapsell Native Ad onReceive " + position);
                                Logger.logDebug("AAA_AD", "Tapsell Native Ad onReceive " + adPosition);

                                if (adPosition >= 0) {
                                    if (adTypes.containsKey(adPosition) && adTypes.get(adPosition) == AppConstants.AdNetwork.AD_TapSell) {
                                        // The slot is marked done only when both its child frame
                                        // and its outer container are still recorded. Otherwise
                                        // its status stays as it was.
                                        if (backupAdViews.get(adPosition) != null) {
                                            tapsellNativeBannerAd.addToParentView(backupAdViews.get(adPosition));
                                            if (adContainers.get(adPosition) != null) {
                                                adContainers.get(adPosition).setTag(adPosition);
                                                adContainers.get(adPosition).setVisibility(View.VISIBLE);
                                                adStatus.put(adPosition, 1);//DONE
                                            }
                                        }
                                        FlurryAgent.logEvent("Tapsell:Native Ad Received", true);
                                    } else {
                                        Logger.logDebug("AAA_AD", "TAPSELL WRONG IN POSITION " + adPosition);
                                    }
                                }
                            }


                            @Override
                            public void onNoAdAvailable() {
                                Logger.logInfo("AAA_AD", "tapsell native banner noAd " + adPosition);
                                // Status -1 here, as after an error or no network, skips the
                                // restore path on the next bind, so that bind requests again.
                                adStatus.put(adPosition, -1);
                            }

                            @Override
                            public void onNoNetwork() {
                                Logger.logInfo("AAA_AD", "No Network Available");
                                adStatus.put(adPosition, -1);
                            }

                            @Override
                            public void onError(String error) {
                                Logger.logInfo("AAA_AD", "tapsell native banner Error: " + error + "  " + adPosition);
                                FlurryAgent.logEvent("Tapsell:Banner Error", true);
                                adStatus.put(adPosition, -1);
                            }
                        });
                return;

            } else {
                // Reached only for a network value other than the three handled above. A status of
                // 2 returns and leaves the frame as it is.
                if (ad_backup_stat == 2) {
                    Logger.logDebug("AAA_AD", "in progress item, continue " + position);
                    return;
                }
                Logger.logDebug("AAA_AD", "fail ad show " + position);
            }
        } else {
            Logger.logDebug("AAA_AD", "gone magnet_ads_container " + position);
        }
        // Rows outside any ad slot, and slots whose network has no loader, end here with the ad
        // frame GONE.
        holder.adContainer.setVisibility(View.GONE);
    }

    /**
     * Each holder wraps a fresh inflation of the row layout given to the constructor, attached to
     * the list later rather than at inflation.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // Return a new holder instance
        return new ItemViewHolder(v);
    }
}
