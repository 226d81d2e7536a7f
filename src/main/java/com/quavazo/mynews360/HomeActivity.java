/*
 * Hosts the home screen of navigation blocks and turns block taps into activity launches. A static
 * initialize step downloads custom nav icons into a cache shared by all instances, which onCreate
 * passes to HomeScreenBuilder when inflating the blocks. While started, the activity listens for
 * beacon state changes and redraws the blocks on the UI thread. E-edition taps go through sign-in
 * and a subscription check before the reader opens.
 */
package com.quavazo.mynews360;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.quavazo.mynews360.api.Beacon;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.HomeScreenBuilder;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

/**
 * The HomeActivity class shows the initial screen with the blocks for navigation
 */
public class HomeActivity
        extends MyNewsActivity
        implements HomeScreenFragment.OnBlockClickedListener
{
    private static final String TAG = ":HomeAct:";

    private HomeScreenBuilder _homeBlocksBuilder;
    /**
     * Static so icons loaded by initialize outlive any one activity instance; keyed by nav item
     * id.
     */
    private static LongSparseArray<byte[]> _customNavImages = new LongSparseArray<>();

    /**
     * Key returned by Beacons at registration, needed to remove the same listener in onStop; -1
     * until onStart runs.
     */
    private int _beaconListenerKey = -1;

    @Override
    public void onStart()
    {
        // Registered in onStart and removed in onStop, so redraws happen only while the activity
        // is started. The redraw is posted to the UI thread and skipped if the builder does not
        // exist yet.
        _beaconListenerKey = Beacons.addOnBeaconStateChangedListener(new Beacons.iOnBeaconStateChanged()
        {
            @Override
            public void onBeaconStateChanged(Beacon beacon, final boolean inRange)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (_homeBlocksBuilder != null)
                        {
                            _homeBlocksBuilder.redraw();
                        }
                    }
                });
            }
        });

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Beacons.removeOnBeaconStateChangedListener(_beaconListenerKey);
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Lets the block builder refresh when the screen comes back.
        if (_homeBlocksBuilder != null) _homeBlocksBuilder.onResume();
    }

    @Override
	public void onPause()
    {
		super.onPause();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_activity);

        // Legacy mode hides the trending news fragment.
        if (MyNewsApp.inLegacyMode())
        {
            findViewById(R.id.trendingNewsFragment).setVisibility(View.GONE);
        }

        ViewGroup mainContent = (ViewGroup) findViewById(R.id.publicationInsert);

        _homeBlocksBuilder = new HomeScreenBuilder(this);

        mainContent.addView(_homeBlocksBuilder.inflate(_customNavImages));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Clearing after super drops all saved state, including what super wrote, so a recreated
        // activity builds its screen from scratch.
        outState.clear();
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.HOME);
    }

    /**
     * Returns false without loading anything when MyNewsApp.NavItems is null, else true. Each item
     * whose icon path fails Utils.isNEW is fetched synchronously, checking disc first and saving
     * the response; a null result leaves that item out of the cache, and a repeated id overwrites
     * the earlier entry.
     */
    public static boolean initialize()
    {
        if (MyNewsApp.NavItems == null)
            return false;

        // We download (or grab from cache) any custom icon that might exist...
        //
        for (NavItem item : MyNewsApp.NavItems)
        {
            if (!Utils.isNEW(item.getIconPath()))
            {
                DownloadOptions options = DownloadOptions.checkDisc();
                options.saveResponse();

                byte[] imageData = Download.stream(item.getIconPath(), options);
                if (imageData != null)
                    _customNavImages.put(item.getId(), imageData);
            }
        }

        return true;
    }

    //region Block Clickers
    @Override
    public void onBlockClicked(Bundle navData)
    {
        // Picks the activity from navItemType when present, else from a "Puzzle" blockType; any
        // other block or unhandled type launches nothing. The chosen activity opens with a
        // backstack and the extras gathered in b.
        Bundle b = new Bundle();
        Class launchActivity = null;

        if (null != navData.getSerializable("navItemType"))
        {
            NavItem.NavItemType t = (NavItem.NavItemType)navData.getSerializable("navItemType");
            switch (t)
            {
                // Both category kinds open the category block screen for the tapped item's id,
                // with a tracking name built from its title.
                case CATEGORY:      // FALL THROUGH...
                case SUBCATEGORY:
                    launchActivity = CategoryBlockActivity.class;
                    b.putLong("com.quavazo.mynews360.ParentItemId", navData.getLong("navItemId"));

                    GTracker.for360(Tracking.Name360.CATEGORY, navData.getString("navItemTitle")).addTo(b);

                    break;
                case CUSTOM_LINK:
                    launchActivity = WebViewActivity.class;
                    b.putString("com.quavazo.mynews360.WebViewUrl", navData.getString("navItemLink"));
                    break;
                case CUSTOM_PAGE:
                    launchActivity = WebViewActivity.class;
                    // Custom pages are relative links: the base URL comes from AppMts when it is
                    // enabled, else from App360, and the link is appended to it.
                    String url = AppMts.isEnabled() ? AppMts.getUrlFormatted() : App360.getUrlFormatted();
                    url = Utils.combinePaths(false, url, navData.getString("navItemLink"));
                    b.putString("com.quavazo.mynews360.WebViewUrl", url);
                    break;
                case PHOTOS:
                    launchActivity = PhotosBlockActivity.class;
                    break;
                case VIDEOS:
                    launchActivity = VideoActivity.class;
                    break;
                case PROMOTION:
                    launchActivity = OffersActivity.class;
                    break;
                case LIST_HEADER:
                    launchActivity = ListHeaderChildSelectActivity.class;
                    // A list header passes its own id so the next screen can show its children.
                    b.putLong("com.quavazo.mynews360.ParentItemId", navData.getLong("navItemId"));
                    break;
                default:
                    break;
            }
        }
        else if ("Puzzle".equals(navData.getString("blockType", "")))
        {
            launchActivity = PuzzleActivity.class;
        }

        if (null != launchActivity)
            ActivityLauncher.launchWithBackstack(this, launchActivity, b);
    }

    /**
     * Only the two-column weather block opens the forecast; a single-column tap does nothing.
     */
    @Override
    public void onWeatherBlockClicked(boolean twoColumn)
    {
        if (twoColumn)
        {
            ActivityLauncher.launchWithBackstack(this, ForcastActivity.class);
        }
    }

    /**
     * A signed-out user is prompted first, and a false sign-in result does nothing; after signing
     * in, or if already signed in, a missing subscription shows a popup instead of the reader.
     */
    @Override
    public void onEEditionBlockClicked(String publicationId, String rundate)
    {
        if (!User.isSignedIn())
        {
            Utils.promptToSignIn(this, signedIn ->
            {
                if (signedIn)
                {
                    if (User.hasSubscription(publicationId))
                        goToEEditionActivity(publicationId, rundate);
                    else
                        showNoSubscriptionPopup();
                }
            });
            // Stop here; the prompt callback carries on the flow.
            return;
        }

        if (!User.hasSubscription(publicationId))
            showNoSubscriptionPopup();
        else
            goToEEditionActivity(publicationId, rundate);
     }

    /**
     * Records the rundate as the publication's active one, then opens the reader with both ids in
     * the extras.
     */
    private void goToEEditionActivity(String publicationId, String rundate)
    {
        Publication.setActiveRundate(publicationId, rundate);

        Bundle b = new Bundle();
        b.putString("com.quavazo.mynews360.PublicationId", publicationId);
        b.putString("com.quavazo.mynews360.Rundate", rundate);

        ActivityLauncher.launchWithBackstack(this, EEditionReaderActivity.class, b);
    }

    private void showNoSubscriptionPopup()
    {
        OkayPopUpDialog popUp = OkayPopUpDialog.create(this);
        popUp.build("You do not have a subscription to this publication");
        popUp.show();
    }
    //endregion

    @Override
    public void onEndActivityOverride(){    }
}
