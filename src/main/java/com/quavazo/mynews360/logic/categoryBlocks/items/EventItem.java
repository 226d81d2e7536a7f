/*
 * Renders one sports event story as a scoreboard row: team logos, team names, final scores, date,
 * time, level and sport, and a live-coverage icon. create wraps a MyNewsStoryEvent and caches its
 * PortalEvent. getView inflates on the first call; inflate sizes the host view, fills it through
 * fill, stores it in _inflated and attaches the story click payload. update reruns fill on the
 * inflated view, which restarts both logo downloads and rewrites every field.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.mtsapi.PortalEvent;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

public class EventItem extends StoryItem {
  /**
   * The story passed to create. Its event is cached in _event, and the story itself is both the
   * click payload and what storiesConsumed counts.
   */
  protected MyNewsStoryEvent _story;
  protected PortalEvent _event;

  /**
   * Counts the story this item shows: 1 when a story is held, 0 otherwise. create never builds an
   * item without one.
   */
  @Override public int storiesConsumed() {
    if(_story == null)
      return 0;
    return 1;
  }

  /**
   * Returns null for a null story, so callers must check the result. Otherwise it builds a
   * full-width, wrap-content item holding the story and its event.
   */
  public static EventItem create(Context context, MyNewsStoryEvent storyEvent) {
    if(storyEvent == null)
      return null;

    EventItem eventItem = new EventItem(new Dimensions(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    eventItem._context = context;
    eventItem._story = storyEvent;
    eventItem._event = storyEvent.getEvent();

    return eventItem;
  }

  protected EventItem(Dimensions defaultLayoutDims) {
    super(defaultLayoutDims);
  }

  @Override public void inflate() {
    // Inflating with a null parent leaves the XML root's layout params unattached, so
    // getLayoutParams normally returns null. The first branch then builds params from _layoutDims;
    // the else branch only overwrites width and height.
    ViewGroup eventsItemHost = (ViewGroup) LayoutInflater.from(_context)
      .inflate(R.layout.events_activity_adapter, null);

    LinearLayout.LayoutParams eventsItemHostParams =
      (LinearLayout.LayoutParams) eventsItemHost.getLayoutParams();
    if(eventsItemHostParams == null) {
      eventsItemHostParams = new LinearLayout.LayoutParams(
        this._layoutDims.getWidth(), this._layoutDims.getHeight());
      eventsItemHost.setLayoutParams(eventsItemHostParams);
    } else {
      eventsItemHostParams.width = this._layoutDims.getWidth();
      eventsItemHostParams.height = this._layoutDims.getHeight();
    }

    // Weight is set only when the base class enabled it, so several items can share one row.
    if(this._useLayoutWeight) {
      eventsItemHostParams.weight = this._layoutWeight;
    }

    fill(eventsItemHost);

    this._inflated = eventsItemHost;

    // The click is attached after _inflated is set, because the handler goes onto the inflated
    // view.
    super.addOnClickToInflated(BlockData.story(_story));
  }

  private void fill(ViewGroup eventsItemHost) {
    final ImageView logoAwayTeam = (ImageView)
      eventsItemHost.findViewById(R.id.ivTeamLogoAwayTeam);
    final ImageView logoHomeTeam = (ImageView)
      eventsItemHost.findViewById(R.id.ivTeamLogoHomeTeam);
    TextView date = (TextView) eventsItemHost.findViewById(R.id.tvDate);
    TextView time = (TextView) eventsItemHost.findViewById(R.id.tvTime);
    TextView sportLevel = (TextView) eventsItemHost.findViewById(R.id.tvSportLevel);
    TextView teamNameAway = (TextView) eventsItemHost.findViewById(R.id.tvAwayTeamName);
    TextView teamNameHome = (TextView) eventsItemHost.findViewById(R.id.tvHomeTeamName);
    TextView scoreHome = (TextView) eventsItemHost.findViewById(R.id.tvHomeScore);
    TextView scoreAway = (TextView) eventsItemHost.findViewById(R.id.tvAwayScore);
    final ImageView status = (ImageView) eventsItemHost.findViewById(R.id.ivLiveCoverageIcon);
    LinearLayout scoresLayout = (LinearLayout) eventsItemHost.findViewById(R.id.llScoresLayout);

    // Each logo is fetched separately at 64 by 64. A success sets the bitmap when the ImageView
    // exists; errors are ignored, so the layout's existing image stays in place.
    ITeamLogoDownloader teamLogoDownloadListenerAway = new ITeamLogoDownloader() {
      @Override public void onSuccess(Bitmap bitmap) {
        if(logoAwayTeam != null)
          logoAwayTeam.setImageBitmap(bitmap);
      }

      @Override public void onError() { }
    };
    ImageHandler thImageHandlerAway = ImageHandler.newTeamLogoHandler(
      new Dimensions(64, 64),
      this._event.getAwayTeamId(),
      this._context
    );
    thImageHandlerAway.download(teamLogoDownloadListenerAway);

    ITeamLogoDownloader teamLogoDownloadListenerHome = new ITeamLogoDownloader() {
      @Override public void onSuccess(Bitmap bitmap) {
        if(logoHomeTeam != null)
          logoHomeTeam.setImageBitmap(bitmap);
      }

      @Override public void onError() { }
    };
    ImageHandler thImageHandlerHome = ImageHandler.newTeamLogoHandler(
      new Dimensions(64, 64),
      this._event.getHomeTeamId(),
      this._context
    );
    thImageHandlerHome.download(teamLogoDownloadListenerHome);

    date.setText(this._event.getDisplayDate());
    String strLevelSport = TeamLevel.getDisplayNameById(this._event.getLevel());
    Sport s = _event.getSport();
    // The sport name is appended after a space: level name "Varsity" and sport "Soccer" give
    // "Varsity Soccer". A null sport leaves a trailing space.
    strLevelSport += String.format(" %s", s != null ? s.getName() : "");
    sportLevel.setText(strLevelSport);
    teamNameAway.setText(this._event.getAwayTeam());
    teamNameHome.setText(this._event.getHomeTeam());
    // Concatenating with "" turns the score into text, so it does not reach an int overload of
    // setText, which would read it as a resource id.
    scoreAway.setText("" + this._event.getAwayFinal());
    scoreHome.setText("" + this._event.getHomeFinal());
    time.setText(this._event.getDisplayTime());

    // Both branches set a drawable, so a later update replaces the live icon once coverage has
    // ended.
    if(this._event.hasLiveCoverage()) {
      status.setImageDrawable(Utils.getDrawable(_context, R.drawable.live_coverage_icon));
    } else {
      status.setImageDrawable(Utils.getDrawable(_context, R.drawable.px1_trans));
    }
  }

  @Override public ViewGroup getView() {
    if(this._inflated == null) {
      this.inflate();
    }
    return this._inflated;
  }

  @Override public void update() {
    if(this._inflated == null)
      return;

    this.fill(this._inflated);
  }

  /**
   * Stores the listener in the base class, then calls addOnClickToInflated again with the story
   * payload, as inflate does.
   */
  @Override public void setOnClickListener(OnClickListener onClickListener) {
    super.setOnClickListener(onClickListener);
    super.addOnClickToInflated(BlockData.story(_story));
  }
}
