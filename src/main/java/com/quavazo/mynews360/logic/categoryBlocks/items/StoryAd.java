/*
 * Holds an interval ad slot of 300 by 250 dip inside a story list. The constructor reads the
 * category-list ad and its items-per-ad setting from AdSettings. inflate wraps the PublisherAdView
 * built by annoyUserWithIntervalAd in a plain LinearLayout, or leaves the container empty when no
 * ad is configured. The item consumes no stories and has no click handler.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryAd extends StoryItem {
  protected static final String TAG = ":StoryBlockAd:";

  /**
   * Null when AdSettings provides no category-list ad. Then _adInterval stays 0 and inflate adds
   * no ad view.
   */
  protected Ad _intervalAd;
  protected int _adInterval;

  @Override public int storiesConsumed() { return 0; }

  public StoryAd(Context context) {
    super(new Dimensions(
      com.quavazo.mynews360.logic.Device.getDIPInt(300),
      com.quavazo.mynews360.logic.Device.getDIPInt(250)));

    this._intervalAd = AdSettings.getCategoryList(null);
    this._adInterval = 0;
    this._context = context;

    if(this._intervalAd != null)
      this._adInterval = AdSettings.getItemsPerAdInCategoryList();
  }

  @Override public void inflate() {
    LinearLayout l = new LinearLayout(this._context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      this._layoutDims.getWidth(), this._layoutDims.getHeight());
    if(this._useLayoutWeight)
      params.weight = this._layoutWeight;
    l.setLayoutParams(params);

    PublisherAdView ad = annoyUserWithIntervalAd();

    if(ad != null)
      l.addView(ad);

    this._inflated = l;
  }

  private PublisherAdView annoyUserWithIntervalAd() {
    if(this._intervalAd == null)
      return null;

    // The context must be an Activity, because the load request is posted through runOnUiThread;
    // any other Context type fails the cast.
    final PublisherAdView ad = new PublisherAdView(this._context);
    ad.setAdUnitId(this._intervalAd.getUnitId());
    ad.setAdSizes(this._intervalAd.getSize());

    ((Activity)this._context).runOnUiThread(new Runnable() {@Override public void run() {
      ad.loadAd(_intervalAd.getRequest());
    }});

    // A failed load hides the ad view with GONE, and a successful load makes it visible. Each
    // outcome is logged under TAG.
    ad.setAdListener(new AdListener() {
      @Override public void onAdFailedToLoad(int errorCode) {
        Utils.log_d(TAG, "Failed to load Category Interval Ad; error: " + errorCode, false);
        ad.setVisibility(View.GONE);
      }

      @Override public void onAdOpened() {
      }

      @Override public void onAdLeftApplication() {
      }

      @Override public void onAdClosed() {
      }

      @Override public void onAdLoaded() {
        Utils.log_d(TAG, "Category Interval Ad Loaded", false);
        ad.setVisibility(View.VISIBLE);
      }
    });

    return ad;
  }

  @Override public ViewGroup getView() {
    if(this._inflated == null) {
      this.inflate();
    }
    return this._inflated;
  }

  /**
   * Does nothing; the ad is requested only once, in inflate.
   */
  @Override public void update() { }
}
