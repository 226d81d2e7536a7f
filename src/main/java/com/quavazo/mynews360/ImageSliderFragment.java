/*
 * Shows one gallery slide: a downloadable image with pinch zoom, scrolling and a share button, or
 * an ad with a swipe overlay when the list entry is null. The media list is held statically and
 * set by newInstance, while each fragment reads its own position and pixel size from its
 * arguments. Images are fetched on a background executor and handed to the main thread through a
 * Handler, and a network listener active between onResume and onPause reloads the last position
 * once the device comes back online. Sharing writes the displayed bitmap to the cache folder and
 * sends it through a FileProvider content URI.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.PinchableImage;
import com.quavazo.mynews360.logic.SwipeableLinearLayout;
import com.quavazo.mynews360.logic.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSliderFragment extends MyNewsFragment {

    private static final String TAG = ":ImageSlider:";
    /**
     * Static, so every instance reads the list from the most recent newInstance call; onCreateView
     * produces no view while it is null.
     */
    private static List<? extends Media> _mediaList;
    private PinchableImage _pinchImage = null;
    /**
     * Holds a tap listener given before the view exists, which onCreateView hands to the image.
     */
    private PinchableImage.iOnImageTap _pinchImageOnTap = null;
    /**
     * Read by the background loader just before posting, so a true value drops the downloaded
     * bitmap.
     */
    private boolean _cancelled = false;
    private PinchableImage.iImageScrollEnd _onImageScrollEnd = null;
    /**
     * Stays -1 until onResume registers; the returned id is what onPause needs to remove that same
     * listener.
     */
    private int _networkStateListenerId = -1;
    private View _fragView;
    /**
     * Position of the latest load request, reused by the network listener when connectivity
     * returns.
     */
    private int _lastPos = 0;
    /**
     * Remembers a hide request made before the view exists, so onCreateView can apply it.
     */
    private boolean _hideShareButton = false;
    private ImageView _shareButton;

    /**
     * Only the position and size go into the arguments Bundle; the list goes into the static
     * field. For example, newInstance(list, 3, 1080, 720) later shows list.get(3) in a 1080 by 720
     * pixel box.
     */
    public static ImageSliderFragment newInstance(List<? extends Media> lstMedia, int pos, int imageWidth, int imageHeight) {
        _mediaList = lstMedia;
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putInt("width", imageWidth);
        args.putInt("height", imageHeight);
        ImageSliderFragment fragment = new ImageSliderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works before or after view creation: the flag covers a later onCreateView, and an existing
     * button is hidden at once.
     */
    public void hideShareButton() {
        _hideShareButton = true;

        if (_shareButton != null) {
            _shareButton.setVisibility(View.GONE);
        }
    }

    public void showShareButton() {
        _hideShareButton = false;

        if (_shareButton != null) {
            _shareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before the view exists the listener is stored for onCreateView; afterwards it goes straight
     * to the image.
     */
    public void setOnImageTapListener(PinchableImage.iOnImageTap onImageTap) {
        if (_pinchImage == null) {
            _pinchImageOnTap = onImageTap;
        }
        else {
            _pinchImage.setOnImageTap(onImageTap);
        }
    }
    public void invalidate() {
        if (_pinchImage != null) {
            _pinchImage.invalidate();
        }
    }

    public void setOnImageScrollEnd(PinchableImage.iImageScrollEnd onImageScrollEnd) {
        _onImageScrollEnd = onImageScrollEnd;
    }

    @Override
    public void onResume() {
        // Only a change to online triggers a reload, and only of _lastPos; offline notifications
        // are ignored.
        _networkStateListenerId = Download.addOnNetworkStateChangedListener(new Download.iOnNetworkStateChanged() {
            @Override
            public void onNetworkStateChanged(boolean isOffline) {
                if (!isOffline) {
                    fireThread(_lastPos);
                }
            }
        });

        super.onResume();
    }

    @Override
    public void onPause() {
        // Removing by the stored id stops reloads from firing while the fragment is paused.
        Download.removeOnNetworkStateChangedListener(_networkStateListenerId);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_mediaList == null) {
            return null;
        }

        _fragView = inflater.inflate(R.layout.image_slider_item, container, false);

        int pos = getArguments().getInt("pos");
        _lastPos = pos;
        Dimensions dimensions = new Dimensions(getArguments().getInt("width"),
                getArguments().getInt("height"));

        _pinchImage = (PinchableImage) _fragView.findViewById(R.id.ivimageSliderImage);
        _pinchImage.setViewDimension(dimensions);
        _shareButton = (ImageView) _fragView.findViewById(R.id.ivShareBtn);

        // RelativeLayout.LayoutParams takes pixels, so the image is sized exactly to the width and
        // height from the arguments.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimensions.getWidth(), dimensions.getHeight());
        _pinchImage.setLayoutParams(params);

        if (_hideShareButton) {
            _shareButton.setVisibility(View.GONE);
        }

        if (_pinchImageOnTap != null) {
            _pinchImage.setOnImageTap(_pinchImageOnTap);
        }

        // Directions are swapped when forwarded: the image's swipeFromLeft reaches the outer
        // listener as swipeFromRight, and the reverse.
        _pinchImage.setOnImageScrollEnd(new PinchableImage.iImageScrollEnd() {
            @Override
            public void swipeFromLeft() {
                if (_onImageScrollEnd != null) {
                    _onImageScrollEnd.swipeFromRight();
                }
            }

            @Override
            public void swipeFromRight() {
                if (_onImageScrollEnd != null) {
                    _onImageScrollEnd.swipeFromLeft();
                }
            }
        });

        // Unlike fireThread, no clamping happens here, so a pos outside the list makes List.get
        // throw.
        Media currentMedia = _mediaList.get(pos);
        // A null entry marks an ad slot in the gallery
        if (currentMedia == null) {
            PublisherAdView ad = new PublisherAdView(getActivity().getApplicationContext());
            Ad adSettings = AdSettings.getGalleryInterstitial(null);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            ad.setLayoutParams(lp);

            ad.setAdUnitId(adSettings.getUnitId());
            ad.setAdSizes(adSettings.getSize());

            ad.loadAd(adSettings.getRequest());
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int error) {
                    Utils.log_d("==MtsAds==", "Failed to load Gallery ad with error: " + error, false);
                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLoaded() {
                    Utils.log_d("==MtsAds==", "Gallery Ad Loaded", false);
                }
            });

            Utils.log_d("==MtsAds==", "Loading Ad: " + adSettings.getUnitId() + " Size: " + adSettings.getSize(), false);

            // Added after the ad, so it is drawn on top and receives touches first; swipes drive
            // the slider and taps are passed down.
            SwipeableLinearLayout swipeableLayout = new SwipeableLinearLayout(super.getContext());
            swipeableLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // Same mapping as the image handler: a gesture from the right reaches the outer
            // listener as swipeFromLeft.
            swipeableLayout.setOnSwipe(new SwipeableLinearLayout.iOnSwipe() {
                @Override
                public void fromRight() {
                    if (_onImageScrollEnd != null) {
                        _onImageScrollEnd.swipeFromLeft();
                    }
                }

                @Override
                public void fromLeft() {
                    if (_onImageScrollEnd != null) {
                        _onImageScrollEnd.swipeFromRight();
                    }
                }
            });

            // Forward taps on the overlay to the ad underneath
            swipeableLayout.setOnTap(new SwipeableLinearLayout.iOnTap() {
                @Override
                public void tap(MotionEvent downEvent, MotionEvent upEvent) {
                    // Down then up, in that order, so the ad sees a complete tap.
                    ad.dispatchTouchEvent(downEvent);
                    ad.dispatchTouchEvent(upEvent);
                }
            });

            ((ViewGroup) _fragView).addView(ad);
            ((ViewGroup) _fragView).addView(swipeableLayout);
            // An ad slot has no bitmap, so sharing is turned off whatever _hideShareButton says.
            _shareButton.setVisibility(View.GONE);

            return _fragView;
        }

        String mediaId = currentMedia.getId();

        // When the image checks its cache, a load for this position starts; the key and size given
        // to the callback are not used.
        _pinchImage.setOnCheckCache(new PinchableImage.iOnCheckCache() {
            @Override
            public void onCheckCache(String key, ImageSize size) {
                fireThread(pos);
            }
        }, mediaId, ImageSize.MEDIUM_96);

        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares whatever bitmap the image currently holds; if writing it fails the URI is
                // null and the click does nothing.
                Uri imageUri = getLocalBitmapUri(_pinchImage.getBitmap());

                if (imageUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Lets the receiving app read the content URI without holding any file
                    // permission of its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, "Share Image"));
                    // Recorded once the chooser starts, whether or not the user finishes a share.
                    currentMedia.trackShare();
                }
            }
        });

        // Starts the first load; the view is returned at once and the bitmap arrives later.
        fireThread(pos);

        return _fragView;
    }

    /**
     * Each call makes a new single-thread executor and a main-looper Handler; the download runs
     * off the main thread, and the view is touched only inside the posted runnable because Android
     * views belong to the main thread.
     */
    private void fireThread(int pos) {
        _lastPos = pos;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bitmap bitmap;
            int position = pos;
            Utils.log_d("ImageSlider", "initaite dl ", false);
            // Clamps to the last index: with 5 entries and pos 7, position becomes 4.
            if (_mediaList.size() <= position) {
                position = _mediaList.size() - 1;
            }

            if (position < 0) {
                BitmapFactory.decodeResource(getResources(), R.drawable.waiting);
                Utils.log_d("ImageSlider", "used placeholder", false);
            }

            // Offline wins over the list: a placeholder resource is shown and no download is
            // tried.
            if (Download.isOffline(getContext())) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photonotavailableoffline);
                Utils.log_d("ImageSlider", "used placeholder", false);
            } else {
                Media media = _mediaList.get(position);
                // A null entry is an ad slot, so there is no image to load.
                if (media == null) {
                    return;
                }
                // Uses MEDIUM_96, the same size onCreateView passes to the cache check.
                bitmap = media.downloadAsBitmap(ImageSize.MEDIUM_96.toInt(), DownloadOptions.checkDisc());
                Utils.log_d("ImageSlider", "done dl ", false);
            }

            if (_cancelled) {
                return;
            }

            Bitmap finalBitmap = bitmap;
            handler.post(() -> {
                try {
                    _pinchImage.setImageBitmap(finalBitmap);
                    Utils.log_d("ImageSlider", "setImageBitmap", false);
                    _pinchImage.setVisibility(View.VISIBLE);
                    _pinchImage.enablePinchZoom();
                    _pinchImage.enableScrolling();
                } catch (Exception e) {
                    Utils.log_e("ImageSlider",  e.getMessage(), false);
                }
            });
        });
    }

    /**
     * Returns a content URI for the bitmap, or null if creating the folder, writing or the
     * FileProvider lookup throws.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        FileOutputStream out = null;
        Uri bmpUri = null;
        try {
            File imagesFolder = new File(getContext().getCacheDir(), "images/");
            // Return values of mkdir and createNewFile are ignored, since both return false when
            // the path already exists; FileOutputStream truncates, so every share overwrites the
            // one share_image.jpg.
            imagesFolder.mkdir();
            File file = new File(imagesFolder, "share_image.jpg");
            file.createNewFile();
            out = new FileOutputStream(file);
            // JPEG at quality 92 out of 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
            out.flush();
            // The authority is the package name plus ".fileprovider" and has to match the
            // FileProvider the app declares, or getUriForFile throws and null is returned.
            bmpUri = FileProvider.getUriForFile(getContext(), MyNewsApp.getPackageNam() + ".fileprovider", file);
        } catch (Exception e) {
            Utils.log_e(TAG, "Unable to create share image: " + e.getMessage(), e, false);
        } finally {
            // The stream is closed on both success and failure; an error while closing is ignored.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }

        return bmpUri;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.doNotUseThis("NoTracky!");
    }
}
