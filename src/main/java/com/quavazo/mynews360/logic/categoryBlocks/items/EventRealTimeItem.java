/*
 * Builds a real-time scores prompt that takes no story from the feed. fill picks its sub-line from
 * the first unmet condition, checked in order: signed in, has team links, notifications okayed
 * through Fcm. When all three hold, the whole host is hidden instead. getView inflates on first
 * use, update reruns fill, and clicks carry BlockData.realTime() rather than a story.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.fcm.Fcm;

public class EventRealTimeItem extends StoryItem {

  /**
   * Always 0, because the prompt displays no story.
   */
  @Override public int storiesConsumed() { return 0; }

  public static EventRealTimeItem create(Context context) {

    EventRealTimeItem eventRealTime = new EventRealTimeItem(new Dimensions(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    eventRealTime._context = context;

    return eventRealTime;
  }

  protected EventRealTimeItem(Dimensions defaultLayoutDims) {
    super(defaultLayoutDims);
  }

  @Override public void inflate() {
    ViewGroup eventsRealtimeHost = (ViewGroup) LayoutInflater.from(_context)
      .inflate(R.layout.events_activity_real_time_adapter, null);

    LinearLayout.LayoutParams eventsRealtimeHostParams =
      (LinearLayout.LayoutParams) eventsRealtimeHost.getLayoutParams();
    if(eventsRealtimeHostParams == null) {
      eventsRealtimeHostParams = new LinearLayout.LayoutParams(
        this._layoutDims.getWidth(), this._layoutDims.getHeight());
      eventsRealtimeHost.setLayoutParams(eventsRealtimeHostParams);
    } else {
      eventsRealtimeHostParams.width = this._layoutDims.getWidth();
      eventsRealtimeHostParams.height = this._layoutDims.getHeight();
    }
    if(this._useLayoutWeight) {
      eventsRealtimeHostParams.weight = this._layoutWeight;
    }

    fill(eventsRealtimeHost);

    this._inflated = eventsRealtimeHost;

    super.addOnClickToInflated(BlockData.realTime());
  }

  private void fill(ViewGroup eventsRealtimeHost) {

    String text = null;
    // The order decides the message: the first failing check wins. A signed-out user who also has
    // no team links gets the logged-out text.
    if(!User.isSignedIn()) {
      text = _context.getString(R.string.RealTimeScoresSubLoggedOut);
    } else if (!User.hasTeamLinks()) {
      text = _context.getString(R.string.RealTimeScoresSubNoTeams);
    } else if (!Fcm.userOkayed()) {
      text = _context.getString(R.string.RealTimeScoresSubNoNotes);
    } else {
      // With every condition met, text stays null, so the sub-line is cleared and the host view is
      // set to GONE.
      eventsRealtimeHost.setVisibility(View.GONE);
    }

    TextView sub = (TextView) eventsRealtimeHost.findViewById(R.id.tvRealTimeScoresSub);
    sub.setText(text);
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
   * After the base class stores the listener, reattaches the real-time click payload, matching
   * what inflate does.
   */
  @Override public void setOnClickListener(OnClickListener onClickListener) {
    super.setOnClickListener(onClickListener);
    super.addOnClickToInflated(BlockData.realTime());
  }
}
