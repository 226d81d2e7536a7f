/*
 * Shows a swipeable, pinch-zoomable gallery of media that opens at an index passed in the intent.
 * After the first layout pass it measures the pager to size every image. On a background thread it
 * downloads the album, using the MTS or the MyNews360 source, when an album id is given. Back on
 * the main thread it falls back to the global image list or to the media of the matching story in
 * the current reader list. When a gallery interstitial is configured, null slots are inserted
 * every N photos, and a parallel list of photo numbers keeps the counter showing real photo
 * positions. The inner adapter creates one fragment per slot and, as the page listener, refreshes
 * the caption, credit and counter.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Media;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PinchableImage;
import com.quavazo.mynews360.logic.PinchableViewPager;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iImageSliderOnClick;
import com.quavazo.mynews360.mtsapi.MtsMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsImageViewerActivity extends MyNewsActivity
{
	/**
	 * Starts as the index from the intent and is later moved to the same item's position after ad
	 * slots have been inserted.
	 */
	private int							_currentMediaIndex	= 0;
	private PinchableViewPager			mImageWrapper		= null;
	private boolean						mDetailsVisible		= false;
	private iImageSliderOnClick			mOnClick			= null;
	private LinearLayout				_detailsWrapper		= null;
	/**
	 * Shared with the adapter, which reads it for its page count and fragments; null entries mark
	 * ad slots.
	 */
	private List<? extends Media>		_mediaList			= null;
	/**
	 * Image size handed to every fragment; computed once, after layout.
	 */
	private Dimensions					_pinchableDimensions= null;
	/**
	 * Chooses both the album download source and the tracking name.
	 */
	private boolean						_forMts				= false;
	private TextView					_counter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.news_image_viewer_activity);
		
		final View rootView = findViewById(android.R.id.content);
		
		Intent intent = getIntent();
		final NewsImageViewerActivity context = this;

		final String currentStoryId = intent.getStringExtra("com.quavazo.mynews360.StoryId");
		_currentMediaIndex = intent.getIntExtra("com.quavazo.mynews360.MediaIdx", 0);
		final String currentAlbumId = intent.getStringExtra("com.quavazo.mynews360.Album");
		_forMts = intent.getBooleanExtra("com.quavazo.mynews360.ForMts", false);
		
		final TextView error = (TextView)findViewById(R.id.storyError);
		
		// Measured sizes are only known after layout, so setup waits for the first global layout
		// and removes the listener at once so that it runs a single time.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Utils.removeGlobalListener(rootView, this);
				
				{
					NewsImageViewerActivity activity = NewsImageViewerActivity.this;

					_counter = findViewById(R.id.txtCount);
					
					LinearLayout infoWrapper = findViewById(R.id.llInfoWrapper);
					activity._detailsWrapper = findViewById(R.id.llDetailsWrapper);
					LinearLayout llDetails = findViewById(R.id.llDetails);

					final TextView tvCaptionOneLine = findViewById(R.id.tvCaptionOneLine);
					TextView captionView = findViewById(R.id.tvCaption);
					TextView byLineView = findViewById(R.id.tvByLine);

					final ImageView ivArrow = findViewById(R.id.ivArrow);
					activity.mImageWrapper = (PinchableViewPager)findViewById(R.id.vpImageSliderWrapper);
					// Space left for the image is the pager height minus the details bar, and
					// minus the main banner below when one exists.
					int totalImageHeight = mImageWrapper.getMeasuredHeight() - _detailsWrapper.getHeight();

					final Ad mainBanner = AdSettings.getMainBanner(null);

					if(mainBanner != null)
					{
						// The banner height is in dip and is converted to pixels before it is
						// subtracted.
						totalImageHeight = totalImageHeight - Device.getDIPInt(mainBanner.getSize().getHeight());
					}
					
					_pinchableDimensions = new Dimensions(mImageWrapper.getMeasuredWidth(), totalImageHeight);

					// Switches between the one-line caption and the full details, turning the
					// arrow 0→180 when opening and 180→360 when closing; fillAfter keeps the arrow
					// at its end angle.
					infoWrapper.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mDetailsVisible = !mDetailsVisible;

							RotateAnimation anim;

							if(mDetailsVisible)
								anim = new RotateAnimation(0, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							else
								anim = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							
							anim.setDuration(250);
							anim.setFillAfter(true);
							ivArrow.startAnimation(anim);

							llDetails.setVisibility(mDetailsVisible ? View.VISIBLE : View.GONE);
							tvCaptionOneLine.setVisibility(mDetailsVisible ? View.GONE : View.VISIBLE);
						}
					});
					ExecutorService executor = Executors.newSingleThreadExecutor();
					Handler handler = new Handler(Looper.getMainLooper());

					executor.execute(() ->
					{
						//Background work here
						ArrayList<? extends Media> albumContent = null;

						// Without an album id nothing is downloaded, and the main-thread code
						// falls back to the local lists.
						if (!Utils.isNullEmptyOrWhiteSpace(currentAlbumId))
						{

							if(_forMts)
							{
								albumContent = MtsMedia.Companion.downloadAlbumContents(currentAlbumId);
							}
							else
							{
								albumContent = MyNews360Media.Companion.downloadAlbumContents(currentAlbumId);
							}
						}

						final ArrayList<? extends Media> downloadedContent = albumContent;

						// View and list updates are posted to the main looper because they touch
						// the UI.
						handler.post(() ->
						{
							//UI Thread work here
							ArrayList<Integer> _photonumbers = new ArrayList<>();

							if (downloadedContent != null)
							{
								_mediaList = downloadedContent;
							}
							else
							{
								// Without a story id the global image list is used; with one, the
								// reader list is scanned and the media of the first story whose id
								// matches is taken.
								if(currentStoryId == null)
								{
									_mediaList = MyNewsApp.getAllImagesList();
								}

								if (_mediaList == null)
								{
									for (int i = 0; i < MyNewsApp.getCurrentStoryReaderList().size(); i++)
									{
										if (MyNewsApp.getCurrentStoryReaderList().get(i) != null)
										{
											if (currentStoryId.equals(MyNewsApp.getCurrentStoryReaderList().get(i).getId()))
											{
												_mediaList = MyNewsApp.getCurrentStoryReaderList().get(i).getMedia();
												break;
											}
										}
									}
								}

								// With no list found only the error view is shown, and no adapter
								// is set.
								if(_mediaList == null)
								{
									error.setVisibility(View.VISIBLE);
									return;
								}
							}

							// The current item is remembered before ad slots are inserted so that
							// its new position can be found again by id.
							Media currentMedia = _mediaList.size() > 0 ? _mediaList.get(_currentMediaIndex) : null;
							// Number of real photos; it stays the counter's denominator even after
							// ad slots are added.
							int count_photos_original = _mediaList.size();

							if (_mediaList.size() > 0)
							{
								Ad ad1 = AdSettings.getGalleryInterstitial(null);

								// Ad slots are only inserted when the interval is above 2.
								if(ad1 != null && AdSettings.getPhotosPerAdInPhotos() > 2)
								{
									// insert an empty slot for an interstitial ad every N photos
									List<Media> _newList = new ArrayList<>();

									// Example with 5 photos per ad and 12 photos: nulls go before
									// indices 5 and 10, giving 14 slots, and the photo numbers
									// become 1–5, null, 6–10, null, 11, 12.
									int itemcount = 1;
									for (int i = 0; i < _mediaList.size(); i++)
									{
										if ((i != 0) && (i % AdSettings.getPhotosPerAdInPhotos() == 0))
										{
											_newList.add(null);
											_photonumbers.add(null);
										}
										_newList.add(_mediaList.get(i));
										_photonumbers.add(itemcount);
										itemcount += 1;
									}

									_mediaList = _newList;
								}

								// The loop does not break, so if ids repeat, the last matching
								// slot becomes current.
								for (int i = 0; i < _mediaList.size(); i++)
								{
									if (_mediaList.get(i) != null && currentMedia != null)
										if (_mediaList.get(i).getId().equals(currentMedia.getId()))
											_currentMediaIndex = i;
								}
								tvCaptionOneLine.setText(_mediaList.get(_currentMediaIndex).getTitle());
								captionView.setText(_mediaList.get(_currentMediaIndex).getTitle());
								byLineView.setText(_mediaList.get(_currentMediaIndex).getCredit());

								// Shows the stored photo number when ads were inserted, otherwise
								// index+1; in the example above slot 6 shows "6/12".
								String position_string = String.valueOf((_photonumbers.size() > 0) ? _photonumbers.get(_currentMediaIndex) : (_currentMediaIndex + 1)) + "/" + String.valueOf(count_photos_original);
								_counter.setText(position_string);

								// The details bar is hidden only when both the title and the
								// credit are blank.
								if (Utils.isNullEmptyOrWhiteSpace(_mediaList.get(_currentMediaIndex).getTitle()) &&
									Utils.isNullEmptyOrWhiteSpace(_mediaList.get(_currentMediaIndex).getCredit()))
								{
									_detailsWrapper.setVisibility(View.GONE);
								} else
								{
									_detailsWrapper.setVisibility(View.VISIBLE);
								}

								mImageWrapper.setId(ViewCompat.generateViewId());
								ImageSliderAdapter adapter = new ImageSliderAdapter(context, getSupportFragmentManager(), count_photos_original, _photonumbers);

								mImageWrapper.setVisibility(View.VISIBLE);
								mImageWrapper.setAdapter(adapter);
								mImageWrapper.setCurrentItem(_currentMediaIndex);
								// The listener is added after the initial item is set, so the
								// first page's caption and counter come from the code above rather
								// than from onPageSelected.
								mImageWrapper.addOnPageChangeListener(adapter);
								getResources();
							} else
							{
								error.setVisibility(View.VISIBLE);
							}
						});
					});
				}
			}
		});
	}
		
	@Override
	public GTracker getTrackingName()
	{
		if (_forMts)
			return GTracker.for360(Tracking.Name360.STORY_IMAGE);
		else
			return GTracker.forMyNews(Tracking.NameMyNews.STORY_IMAGE);
	}
	
	/**
	 * Supplies one image fragment per slot, ad slots included, and, as the pager's page listener,
	 * updates the caption, credit and counter for the selected slot.
	 */
	private class ImageSliderAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{

		private int mLastPosition = -1;
		/**
		 * Count of real photos, shown after the slash in the counter.
		 */
		private int mTotalImages = 0;
		private int adCount = 0;
		private NewsImageViewerActivity mContext;
		/**
		 * Per-slot photo numbers with null for ad slots; it is empty when no ads were inserted.
		 */
		private ArrayList _photonumbers;

		public ImageSliderAdapter(NewsImageViewerActivity context, FragmentManager fragMan, int total, ArrayList photonumbers)
		{
			super(fragMan);
			this.mTotalImages = total;
			this.mContext = context;
			this._photonumbers = photonumbers;
		}

		@Override
		public Fragment getItem(final int position)
		{
			
			mImageWrapper.disable();

			// Every fragment gets the whole list, its own position and the shared image
			// dimensions.
			ImageSliderFragment f = ImageSliderFragment.newInstance(_mediaList, position, _pinchableDimensions.getWidth(), _pinchableDimensions.getHeight());
			final int total = _mediaList != null ? _mediaList.size() : 0;

			// When a zoomed image is scrolled past its edge, the pager moves to the neighbouring
			// slot, within the bounds of the list, ad slots included.
			f.setOnImageScrollEnd(new PinchableImage.iImageScrollEnd()
			{
				
				@Override
				public void swipeFromRight()
				{		
					if (mImageWrapper == null) return; 
					
					if (position - 1 >= 0 && total > 0)
					{
						mImageWrapper.setCurrentItem(position - 1);		
					}
				}
				
				@Override
				public void swipeFromLeft()
				{	
						
					if (mImageWrapper == null) return; 
					
					if (position + 1 < total)
					{
						mImageWrapper.setCurrentItem(position + 1);			
					}
				}
			});


			return f;
		}

		@Override
		public int getCount()
		{
			// Counts ad slots as pages.
			return _mediaList == null ? 0 : _mediaList.size();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

		@Override
		public void onPageSelected(int position)
		{
			TextView captionOneLineView = NewsImageViewerActivity.this.findViewById(R.id.tvCaptionOneLine);
			TextView captionView = NewsImageViewerActivity.this.findViewById(R.id.tvCaption);
			TextView byLineView = NewsImageViewerActivity.this.findViewById(R.id.tvByLine);
			LinearLayout infoWrapper = NewsImageViewerActivity.this.findViewById(R.id.llInfoWrapper);

			// A null entry is an ad slot, so the info bar is hidden for it.
			if (_mediaList != null && _mediaList.size() > position)
			{
				Media media = _mediaList.get(position);

				if (media != null)
				{
					captionOneLineView.setText(media.getTitle());
					captionView.setText(media.getTitle());
					byLineView.setText(media.getCredit());

					// In the 14-slot example, position 11 maps to photo 10 and shows "10/12".
					String position_string = String.valueOf((_photonumbers.size() > 0) ? _photonumbers.get(position) : (position + 1)) + "/" + String.valueOf(mTotalImages);
					_counter.setText(position_string);
					infoWrapper.setVisibility(View.VISIBLE);

					if(Utils.isNullEmptyOrWhiteSpace(_mediaList.get(position).getTitle()) &&
						Utils.isNullEmptyOrWhiteSpace(_mediaList.get(position).getCredit()))
					{
						_detailsWrapper.setVisibility(View.GONE);
					}
					else
					{
						_detailsWrapper.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					infoWrapper.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) { }
		
		@Override
	    public Parcelable saveState()
		{
			// Logs to Crashlytics before delegating, which leaves a trace of state saves.
			FirebaseCrashlytics.getInstance().log("NewsImageViewerActivity: ImageSliderAdapter SaveState");
	        return super.saveState();
	    }
		
		@Override
		public void destroyItem(ViewGroup contianer,int position, Object object)
		{
			super.destroyItem(contianer, position, object);
	    } 
	}	
}
