/*
 * Lists the addresses of an offer's advertiser, one tappable row per location. The offer id comes
 * from the intent extras, the offer is downloaded on a background AsyncTask, and on the main
 * thread the progress view is hidden. If the download returns null, a no-results view is shown;
 * otherwise a row is added for each location, with dividers between rows and one after the last.
 * Tapping a row opens that location on a map through OfferDetailsActivity.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Location;
import com.quavazo.mynews360.logic.offers.Offer;

public class OfferAddressesActivity extends MyNewsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.offer_addresses_activity);
		
		// Falls back to -1 when the extra is missing.
		final long offerId = (long)Utils.getExtraNumber(getIntent().getExtras(), "com.quavazo.mynews360.OfferId", -1);
		final ViewGroup listView = findViewById(R.id.list);
		final View progressView = findViewById(R.id.progressBar);
		final View resultsView = findViewById(R.id.noResults);
		final View contentView = findViewById(R.id.content);
		
		new AsyncTask<Void, Void, Offer>()
		{
			@Override
			protected Offer doInBackground(Void... params)
			{
				return Offer.downloadOffer(offerId);
			}
	
			@Override
			protected void onPostExecute(Offer result)
			{
				progressView.setVisibility(View.GONE);
				
				if (result == null)
					resultsView.setVisibility(View.VISIBLE);
				else
				{
					contentView.setVisibility(View.VISIBLE);
					
					// A divider goes before every row except the first, and one more follows the
					// loop; 3 locations give 3 rows and 3 dividers, and no locations give a single
					// divider.
					boolean first = true;
					
					for (Location location : result.getAdvertiser().getLocations())
					{
						if (!first)
							listView.addView(horizontalDivider(OfferAddressesActivity.this));
						
						listView.addView(createResult(result, location));
						
						first = false;
					}
					
					listView.addView(horizontalDivider(OfferAddressesActivity.this));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private View createResult(final Offer offer, final Location location)
	{
		// Inflated with no parent, so the layout parameters of the item's root are not applied
		// until the view is added to the list.
		View itemView = getLayoutInflater().inflate(R.layout.offer_addresses_activity_item, null);
		
		TextView address1View = (TextView)itemView.findViewById(R.id.address1);
		TextView address2View = (TextView)itemView.findViewById(R.id.address2);
		
		address1View.setText(location.getAddress1());
		address2View.setText(location.getAddress2());
		
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OfferDetailsActivity.launchMap(OfferAddressesActivity.this, offer.getAdvertiser(), location);
			}
		});
		
		return itemView;
	}
	
	private static View horizontalDivider(Context context)
	{
		LinearLayout layout = new LinearLayout(context);
		// A full-width divider 2dp high with a 3dp margin above and below.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.getDIPInt(2));
		params.topMargin = Device.getDIPInt(3);
		params.bottomMargin = Device.getDIPInt(3);
		layout.setLayoutParams(params);
		layout.setBackgroundResource(R.color.main_menu_divider_color);
		
		return layout;
	}
	
	@Override
	public GTracker getTrackingName()
	{
		return GTracker.for360(Tracking.Name360.OFFER_ADDRESSES);
	}
}
