package com.quavazo.mynews360;

import androidx.fragment.app.Fragment;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iTrackViews;

/**
 * Base class of the app's fragments: tracks a screen view under getTrackingName() each time the
 * fragment is shown to the user (resumed, and the current page when it sits in a pager).
 * A null tracker, or one made with GTracker.doNotUseThis(), tracks nothing.
 */
public abstract class MyNewsFragment extends Fragment implements iTrackViews {

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint())
            trackView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed())
            trackView();
    }

    private void trackView() {
        try {
            GTracker tracker = getTrackingName();
            if (tracker != null)
                Tracking.trackScreenView(tracker);
        } catch (Exception ex) {
            Utils.log_e(":Tracking:", "" + ex.getMessage(), false);
        }
    }
}
