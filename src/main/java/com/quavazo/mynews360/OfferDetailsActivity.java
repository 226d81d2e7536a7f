/*
 * Shows one offer, identified by an id from the intent extras. A background task first refreshes
 * the user's credit and then downloads the offer. The header (advertiser name, social links, first
 * address, map, photo and logo) is filled first. Then one of three bodies is shown: a plain
 * description for non-redemption offers, a reserve form when the user holds no reservation for the
 * offer, or a reserved view with a per-second countdown. Reserve and cancel requests run in the
 * background and, on success, recreate the activity, so the load runs again and picks the other
 * body.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.PopUps.LoadingPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Advertiser;
import com.quavazo.mynews360.logic.offers.Location;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.OfferResponse;
import com.quavazo.mynews360.logic.offers.Transaction;
import com.quavazo.mynews360.logic.offers.Type;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Offer details page
 */
public class OfferDetailsActivity extends MyNewsActivity {

	/**
	 * Looked up once after the offer loads and left null when the user's credit is unavailable.
	 * The choice of body depends on it, and the expiry arithmetic dereferences it, so that
	 * arithmetic runs only on the reserved path.
	 */
	private Transaction _transaction;	// save transaction for activity

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.OFFER_DETAILS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_details_activity);
		Bundle b = getIntent().getExtras();
		// A missing extra yields -1, which is passed unchanged to Offer.downloadOffer.
		final long offerId = (long)Utils.getExtraNumber(b, "com.quavazo.mynews360.OfferId", -1);

		// After the load the progress view is always hidden; then either the no-results view or
		// the content view is shown.
		final View progressView = findViewById(R.id.progressBar);
		final View resultsView = findViewById(R.id.noResults);
		final View contentView = findViewById(R.id.content);

		// executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks
		// instead of queuing behind them on the default serial executor.
		new AsyncTask<Void, Void, Offer>() {
			// Credit is downloaded before the offer so that User.getCredit() is current when
			// onPostExecute looks up the reservation.
			@Override
			protected Offer doInBackground(Void... voids) {
				// need user credit for the screen only, update them
				User.downloadCredit();
				
				// retrieve offer now
				return Offer.downloadOffer(offerId);
			}

			@Override
			protected void onPostExecute(Offer offer) {
				progressView.setVisibility(View.GONE);

				// With no offer, only the no-results view is made visible and nothing else is
				// filled.
				if (offer == null) {
					resultsView.setVisibility(View.VISIBLE);
					return;
				}

				// Geo-targeting views are tracked with three extra dimensions in order: user id,
				// device id and offer id, each turned into a string by appending "".
				if (offer.getType() == Type.GEO_TARGETING) {
					GTracker gt = GTracker.for360Event(Tracking.Name360.GEO_EVENT, "view", offer.getName());
					gt.addDim(User.getUserId() + "");
					gt.addDim(Device.getDeviceId() + "");
					gt.addDim(offer.getId() + "");
					Tracking.track(gt);
				}

				contentView.setVisibility(View.VISIBLE);

				// The reservation must be known before the branch below, which uses it to choose
				// between the unreserved and reserved bodies.
				if (User.getCredit() != null)
					_transaction = User.getCredit().getReservation(offer.getId());

				fillCommon(offer);	// common data fill code goes here

				// Any type other than REDEMPTION gets only the description. REDEMPTION gets the
				// reserve form when no reservation exists, or the reserved view with countdown
				// when one does.
				if (offer.getType() != Type.REDEMPTION)
					fillGeo(offer);
				else if (_transaction == null)
					fillUnreserved(offer);
				else
					fillReserved(offer);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Set by onPause and cleared by onResume; read on the countdown timer's thread so that ticks
	 * are skipped while the screen is not in the foreground.
	 */
	private boolean _paused;

	@Override
	public void onPause() {
		_paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		_paused = false;
	}

	/**
	 * Created only by fillReserved. Cancelling it on destroy stops its thread from posting updates
	 * to a finished activity.
	 */
	private Timer _countDown;

	@Override
	protected void onDestroy() {
		if (_countDown != null) {
			_countDown.cancel();
			_countDown = null;
		}
		super.onDestroy();
	}

	/**
	 * The expiry is the reservation's completed date plus the redeem window, taken as hours and
	 * converted to whole seconds. For example, a window of 1.5 adds 5400 seconds. The int cast
	 * drops any fraction of a second.
	 */
	private Calendar getExpireDate(Offer offer) {
		Calendar now = _transaction.getCompletedDate();
		now.add(Calendar.SECOND, (int)(offer.getRedeemWindow() * 3600));
		return now;
	}

	private String getReservationText(Offer offer) {
		Calendar c = getExpireDate(offer);	// date when the reserve expires/fails
		Calendar now = Calendar.getInstance();
		// The remaining time is counted in whole seconds. A negative value means the reservation
		// has expired, and null is returned so that callers can react.
		long sec = (c.getTimeInMillis() - now.getTimeInMillis()) / 1000;	// difference in seconds
		if (sec < 0)
			return null;

		long day = 0;
		long hour = 0;
		long min = 0;
		// Days, hours and minutes are peeled off in turn. For example, 90061 s gives day=1 with
		// 3661 left, then hour=1 with 61 left, then min=1 with sec=1.
		if (sec >= 24 * 60 * 60) {
			day = sec / (24 * 60 * 60);
			sec = sec % (24 * 60 * 60);
		}
		if (sec >= 60 * 60) {
			hour = sec / (60 * 60);
			sec = sec % (60 * 60);
		}
		if (sec >= 60) {
			min = sec / 60;
			sec = sec % 60;
		}

		String text = "Your " + _transaction.getValueFormatted() + " credit is reserved for: ";
		if (day != 0)
			text += day + " days(s), ";
		// Once a larger unit is non-zero, every smaller unit is printed even when it is zero. So
		// 86405 s reads "1 days(s), 0 hour(s), 0 mins(s), 5 sec(s).", while 45 s reads only "45
		// sec(s).".
		if (hour != 0 || day != 0)
			text += hour + " hour(s), ";
		if (min != 0 || hour != 0 || day != 0)
			text += min + " mins(s), ";
		text += sec + " sec(s).";
		return text;
	}

	/**
	 * Fills the header shared by all three bodies; it runs before the type-specific fill.
	 */
	private void fillCommon(final Offer offer) {
		// top image
		SmartImageViewDl image = (SmartImageViewDl)findViewById(R.id.photo);
		// left logo
		SmartImageViewDl logo = (SmartImageViewDl)findViewById(R.id.logo);
		// offer name
		TextView offerName = (TextView)findViewById(R.id.offerName);
		// address block
		final View addressBlock = findViewById(R.id.address);
		TextView address1 = (TextView)findViewById(R.id.address1);
		TextView address2 = (TextView)findViewById(R.id.address2);
		View addressesCountHolder = findViewById(R.id.addressesCount);
		TextView addressesCount = (TextView)findViewById(R.id.numAddresses);
		// facebook/twitter/website
		View facebook = findViewById(R.id.facebookIco);
		View twitter = findViewById(R.id.twiterIco);
		View website = findViewById(R.id.websiteIco);
		// map icon
		View mapIco = findViewById(R.id.mapIco);

		// The advertiser name goes into the offerName view here; fillUnreserved later overwrites
		// it with the offer's own name.
		offerName.setText(offer.getAdvertiser().getName());
		// Each icon is made visible and clickable only when Utils.isNEW is false for its link;
		// otherwise it keeps its layout visibility.
		if (!Utils.isNEW(offer.getAdvertiser().getFacebook())) {
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openUrl(offer.getAdvertiser().getFacebook());
				}
			});
		}
		if (!Utils.isNEW(offer.getAdvertiser().getTwitter())) {
			twitter.setVisibility(View.VISIBLE);
			twitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openUrl(offer.getAdvertiser().getTwitter());
				}
			});
		}
		if (!Utils.isNEW(offer.getAdvertiser().getWebsite())) {
			website.setVisibility(View.VISIBLE);
			website.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openUrl(offer.getAdvertiser().getWebsite());
				}
			});
		}

		// The address block and map icon are set up only when the advertiser has at least one
		// location; only the first location is printed.
		if (offer.getAdvertiser().getLocations() != null && offer.getAdvertiser().getLocations().size() > 0) {
			Location loc = offer.getAdvertiser().getLocations().get(0);	// show only first address in the details, if more, allow to see others in the different screen
			address1.setText(loc.getAddress1());
			address2.setText(loc.getAddress2());
			if (offer.getAdvertiser().getLocations().size() > 1) {
				addressesCountHolder.setVisibility(View.VISIBLE);
				// The badge shows the total number of locations, including the one displayed, so
				// three locations show "+3".
				addressesCount.setText("+" + offer.getAdvertiser().getLocations().size());
				addressBlock.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						if (offer.getAdvertiser().getLocations().size() > 1)
							multiAddressClick(offer);
					}
				});
			}

			// MAP ICON
			mapIco.setVisibility(View.VISIBLE);
			mapIco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With several locations the map icon opens the address list; with exactly one
					// it opens a map for that location.
					if (offer.getAdvertiser().getLocations().size() > 1)
						multiAddressClick(offer);
					else
						launchMap(OfferDetailsActivity.this, offer.getAdvertiser(), offer.getAdvertiser().getLocations().get(0));
				}
			});
		}

		// The photo view gets two callbacks. The cache check tries the in-memory soft reference
		// first and then a disc-only download. The download callback fetches with null options.
		// Only the first photo is used, and both callbacks return null when there are no photos.
		image.setInterfaces(new SmartImageViewDl.iCheckCache() {
			@Override
			public Bitmap checkCache() {
				if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getPhotos() != null && offer.getAdvertiser().getPhotos().size() != 0) {
					SoftReference<Bitmap> ref = BitmapCache.getBitmap(offer.getAdvertiser().getPhotos().get(0));
					Bitmap bm = ref != null ? ref.get() : null;
					if (bm == null)
						bm = Image.downloadRawBitmap(offer.getAdvertiser().getPhotos().get(0), DownloadOptions.discOnly());	// disc cache only
					return bm;
				}
				return null;
			}
		}, new SmartImageViewDl.iDownload() {
			@Override
			public Bitmap download() {
				if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getPhotos() != null && offer.getAdvertiser().getPhotos().size() != 0) {
					return Image.downloadRawBitmap(offer.getAdvertiser().getPhotos().get(0), null);
				}
				return null;
			}
		}, false);

		// Same two-stage lookup as the photo, applied to the advertiser logo; null when there is
		// no logo.
		logo.setInterfaces(new SmartImageViewDl.iCheckCache() {
			@Override
			public Bitmap checkCache() {
				if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getLogo() != null) {
					SoftReference<Bitmap> ref = BitmapCache.getBitmap(offer.getAdvertiser().getLogo());
					Bitmap bm = ref != null ? ref.get() : null;
					if (bm == null)
						bm = Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.discOnly());	// disc cache only
					return bm;
				}
				return null;
			}
		}, new SmartImageViewDl.iDownload() {
			@Override
			public Bitmap download() {
				if (offer != null && offer.getAdvertiser() != null && offer.getAdvertiser().getLogo() != null) {
					return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
				}
				return null;
			}
		}, false);
	}

	private void openUrl(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;

		Uri webpage = Uri.parse(url);
		if (webpage == null)
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(intent);
	}

	/**
	 * Non-redemption offers show only the description section.
	 */
	private void fillGeo(final Offer offer) {
		View wrapper = findViewById(R.id.campaignDetailsWrapper);
		TextView details = (TextView)findViewById(R.id.campaignDetails);

		wrapper.setVisibility(View.VISIBLE);
		details.setText(offer.getDescription());
	}

	private void fillUnreserved(final Offer offer) {
		View unreservedContent = findViewById(R.id.unreservedContent);
		View wrapper = findViewById(R.id.campaignDetailsWrapper);
		TextView offerName = (TextView)findViewById(R.id.offerName);
		TextView reservePrice = (TextView)findViewById(R.id.reservePrice);
		TextView credits = (TextView)findViewById(R.id.creditsRemaining);
		TextView details = (TextView)findViewById(R.id.campaignDetails);
		View reserveButton = findViewById(R.id.reserveButton);
		View redemptionHistoryButton = findViewById(R.id.redemptionHistoryButton);

		unreservedContent.setVisibility(View.VISIBLE);
		wrapper.setVisibility(View.VISIBLE);
		// Replaces the advertiser name written by fillCommon with the offer's name.
		offerName.setText(offer.getName());
		reservePrice.setText(offer.getRedemptionValueFormatted());
		credits.setText(offer.getAvailableCreditFormatted());
		details.setText(offer.getDescription());

		reserveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A non-cancelable loading dialog covers the screen while the reservation request
				// runs.
				final LoadingPopUpDialog dialog = LoadingPopUpDialog.create(OfferDetailsActivity.this);
				dialog.build("Please wait..");
				dialog.isCancelable(false);
				dialog.show();
				new AsyncTask<Void, Void, OfferResponse>() {
					@Override
					protected OfferResponse doInBackground(Void... voids) {
						// The reservation is requested for the offer's full redemption value.
						return offer.reserve(offer.getRedemptionValue());
					}

					@Override
					protected void onPostExecute(OfferResponse response) {
						dialog.hide();
						// A null response, or a failure with no message, shows a generic notice. A
						// failure with a message shows that message. Success rebuilds the screen.
						if (response == null || (!response.Success && Utils.isNEW(response.ErrorMsg))) {
							OkayPopUpDialog dialog = OkayPopUpDialog.create(OfferDetailsActivity.this);
							dialog.build("Unable to make reservation at this time");
							dialog.show();
						} else if (!response.Success) {
							OkayPopUpDialog dialog = OkayPopUpDialog.create(OfferDetailsActivity.this);
							dialog.build(response.ErrorMsg);
							dialog.show();
						} else {
							Bundle b = new Bundle();
							b.putLong("com.quavazo.mynews360.OfferId", offer.getId());
							// recreate reruns onCreate with the same intent, so the reload sees
							// the new reservation and takes the reserved path.
							recreate();	// switch screen to credit reserved
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The history button stays only when credit is loaded and this offer has at least one past
		// redemption; otherwise it is hidden.
		if (User.getCredit() != null && User.getCredit().getRedemptionHistory(offer.getId()).size() > 0) {
			redemptionHistoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle b = new Bundle();
					b.putLong("com.quavazo.mynews360.OfferId", offer.getId());
					ActivityLauncher.launchWithBackstack(OfferDetailsActivity.this, RedemptionHistory.class, b);
				}
			});
		} else {
			redemptionHistoryButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the displayed text, or null when the reservation has expired, in which case the view
	 * is left unchanged.
	 */
	private String setReservedTimeoutViw(final Offer offer, final TextView timeout) {
		String reserveText = getReservationText(offer);
		if (reserveText == null)
			return null;

		timeout.setText(reserveText);
		return reserveText;
	}

	private void fillReserved(final Offer offer) {
		View reservedContent = findViewById(R.id.reservedContent);
		final TextView timeout = (TextView)findViewById(R.id.reservedTimeout);
		TextView creditBackDate = (TextView)findViewById(R.id.creditBackDate);
		View redeemButton = findViewById(R.id.redeemButton);
		View cancelButton = findViewById(R.id.cancelButton);

		reservedContent.setVisibility(View.VISIBLE);
		// The credit-back date is the same instant as the reservation expiry.
		creditBackDate.setText(Utils.formatDate(getExpireDate(offer), "MMM d, yyyy h:mm a"));
		setReservedTimeoutViw(offer, timeout);

		// The timer ticks every 1000 ms from the start on its own thread. Each tick recomputes the
		// time left from the clock, so ticks skipped while paused cause no drift.
		_countDown = new Timer();
		_countDown.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (_paused)
					return;

				try {
					// View updates must run on the UI thread, so each tick posts its work there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// When the time left drops below zero, the screen is rebuilt with a
							// fresh load.
							String v = setReservedTimeoutViw(offer, timeout);
							// reservation expired, reload the screen
							if (v == null)
								OfferDetailsActivity.this.recreate();
						}
					});
				}
				// we are in background, just don't do anything else at this moment
				catch (Exception e) { }
			}
		}, 0, 1000);

		// Redeeming opens RedeemOfferActivity with the offer id under the same extra key this
		// screen reads.
		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle b = new Bundle();
				b.putLong("com.quavazo.mynews360.OfferId", offer.getId());
				ActivityLauncher.launchWithBackstack(OfferDetailsActivity.this, RedeemOfferActivity.class, b);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancelling asks for confirmation first; only the yes button acts, and the no and
				// off callbacks do nothing.
				final YesNoPopUpDialog dialog = YesNoPopUpDialog.create(OfferDetailsActivity.this);
				dialog.build("Cancel reservation and refund your account?");
				dialog.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback() {
					@Override
					public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem) {
						return false;
					}

					@Override
					public void onYesClick() {
						dialog.hide();
						// The confirmation dialog is hidden before this loading dialog, which
						// shadows its name, is shown.
						final LoadingPopUpDialog dialog = LoadingPopUpDialog.create(OfferDetailsActivity.this);
						dialog.build("Please wait..");
						dialog.isCancelable(false);
						dialog.show();

						new AsyncTask<Void, Void, OfferResponse>() {
							@Override
							protected OfferResponse doInBackground(Void... voids) {
								// The cancel request passes the same redemption value that the
								// reserve request used.
								return offer.cancel(offer.getRedemptionValue());
							}

							@Override
							protected void onPostExecute(OfferResponse response) {
								dialog.hide();
								if (response == null || (!response.Success && Utils.isNEW(response.ErrorMsg))) {
									OkayPopUpDialog dialog = OkayPopUpDialog.create(OfferDetailsActivity.this);
									dialog.build("Unable to cancel reservation at this time");
									dialog.show();
								} else if (!response.Success) {
									OkayPopUpDialog dialog = OkayPopUpDialog.create(OfferDetailsActivity.this);
									dialog.build(response.ErrorMsg);
									dialog.show();
								} else {
									Bundle b = new Bundle();
									b.putLong("com.quavazo.mynews360.OfferId", offer.getId());
									// On success the reload finds no reservation and shows the
									// reserve form again.
									recreate();		// switch screen to not reserved one
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onNoClick() {
					}

					@Override
					public void onOffClick() {
					}
				});
				dialog.show();
			}
		});

	}

	/**
	 * Opens the full address list for the offer, passing its id under the shared extra key.
	 */
	private void multiAddressClick(final Offer offer) {
		Bundle b = new Bundle();
		b.putLong("com.quavazo.mynews360.OfferId", offer.getId());
		ActivityLauncher.launchWithBackstack(this, OfferAddressesActivity.class, b);
	}

	/**
	 * Builds the query as "name@address1 address2" with spaces turned into '+'. For example,
	 * "Cafe", "1 Main St" and "Town" give "Cafe@1+Main+St+Town". It is static and takes a Context,
	 * so it does not need an instance of this activity.
	 */
	public static void launchMap(final Context context, final Advertiser advertiser, final Location loc) {
		String q = advertiser.getName() + "@" + loc.getAddress1() + " " + loc.getAddress2();
		q = q.replace(" ", "+");
		try {
			String uri = "geo:0,0?q=" + q;
			Uri geoLocation = Uri.parse(uri);
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, geoLocation);
			// Pinning the Maps package makes startActivity throw when that app is absent, which
			// sends control to the browser fallback.
			i.setPackage("com.google.android.apps.maps");
			context.startActivity(i);
		} catch (Exception e) {
			// maps app not available, fall back to the browser
			try {
				// Opens the same query in a browser; if that also fails, the exception is ignored
				// and nothing opens.
				String uri = "http://maps.google.com/?q=" + q + ")";
				Uri geoLocation = Uri.parse(uri);
				context.startActivity(new Intent(Intent.ACTION_VIEW, geoLocation));
			} catch (Exception ee) {
			}
		}
	}
}
