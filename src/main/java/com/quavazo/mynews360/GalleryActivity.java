/*
 * Shows a publication's sections as a scrolling gallery of page tiles. The categories for the
 * active rundate are built on a background executor and handed to the main thread, which fills the
 * screen in three passes: all section headers at once, then one page tile per UI-thread step, then
 * one thumbnail per step. The two later passes share a category/page cursor and are driven from
 * Timer threads that post each step to the UI thread and wait on a semaphore before posting the
 * next. Tapping a tile or the publication button opens the e-edition reader.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategorySection;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class GalleryActivity extends MyNewsActivity {

    private final static String TAG = ":GalleryAct:";

    private View _progressBar;
    private View _mainScroll;
    private ImageView notavaliable;
    private ImageView _pubBtn;

    /**
     * One inflated section view per subcategory, in list order, so index _catI in the second pass
     * finds the matching pages wrapper.
     */
    private ArrayList<View> _sections;
    /**
     * Page tiles in the order the second pass creates them; the third pass walks the same order
     * and indexes this list with _pageCount.
     */
    private ArrayList<View> _pages = new ArrayList<>();

    /**
     * Loop conditions for the two timer-driven passes; each step stores its pass's return value
     * here, and a false return ends that loop.
     */
    private boolean _gallery2FinFlag = true;
    private boolean _gallery3FinFlag = true;
    /**
     * Start with no permits, so a timer loop blocks until the UI-thread step it posted releases
     * one.
     */
    private Semaphore _finMutex = new Semaphore(0);
    private Semaphore _finMutex3 = new Semaphore(0);
    /**
     * Cursor shared by both passes: _catI selects the subcategory and _pageI the page within its
     * section. Both go back to zero before the third pass.
     */
    private int _catI = 0;
    private int _pageI = 0;

    /**
     * Position in _pages; counts tiles added in the second pass, then thumbnails set in the third.
     */
    private int _pageCount = 0;

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.GALLERY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        String publicationId = getIntent().getStringExtra("com.quavazo.mynews360.PublicationId");
        _progressBar = findViewById(R.id.progressBar);
        _mainScroll = findViewById(R.id.mainScroll);

        notavaliable= findViewById(R.id.notavaliable);
        _pubBtn = findViewById(R.id.publicationBtn);
        // Captures publicationId so the button reopens the reader for the publication shown here.
        _pubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("com.quavazo.mynews360.PublicationId", publicationId);
                ActivityLauncher.launchMenuActivity(GalleryActivity.this, EEditionReaderActivity.class, b);
            }
        });

        loadByDate(publicationId);
    }

    private void loadByDate(String publicationId) {
        _progressBar.setVisibility(View.VISIBLE);
        Publication publication = MyNewsApp.getPublisher(true).getPublicationById(publicationId);
        // A publicationId for which Utils.isNEW holds, or one the publisher does not know, only
        // hides the spinner; no unavailable message is shown in this case.
        if (Utils.isNEW(publicationId) || publication == null) {
            _progressBar.setVisibility(View.GONE);
            return;
        } else {
            // The rundate is read once on the main thread and reused by the background load, the
            // gallery build and every tile's click.
            String rundate = publication.getActiveRundate();

            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            // Category building runs off the main thread; an exception is logged and leaves the
            // list null, which later shows the unavailable message.
            executorService.execute(() -> {
                ArrayList<SubCategory> categories = null;
                try {
                    categories = MyNewsLegacyActivity.buildCategoryListFromPublicationId(publicationId, rundate);
                } catch (Exception ex) {
                    Utils.log_e(TAG, "Unable to load legacy categories. Ex: " + ex.getMessage(), false);
                }
                final ArrayList<SubCategory> finalCategories = categories;
                // Views are touched only after posting back to the main looper.
                handler.post(() -> {
                    _progressBar.setVisibility(View.GONE);
                    if (finalCategories == null) {
                        displayUnavailableMessage();
                        return;
                    }
                    _mainScroll.setVisibility(View.VISIBLE);
                    buildGallery(finalCategories, publicationId, rundate);
                });
            });
        }
    }

    private void displayUnavailableMessage() {
        notavaliable.setVisibility(View.VISIBLE);
        _mainScroll.setVisibility(View.GONE);
    }

    /**
     * Adds the section headers synchronously first, because the second pass looks up _sections by
     * index, then starts the tile pass 30 ms later and the thumbnail pass once the tile pass ends.
     */
    private void buildGallery(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {
        _sections = buildGalleryP1(subCategories, publicationId, rundate);
        Timer timer1 = new Timer();
        timer1.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each iteration schedules one step 30 ms ahead on a fresh Timer, which hands it
                // to the UI thread; this loop thread then blocks on _finMutex until that step
                // releases it, so the UI stays free between steps.
                while (_gallery2FinFlag) {
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GalleryActivity.super.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _gallery2FinFlag = buildGalleryP2(subCategories, publicationId, rundate);
                                    _finMutex.release();
                                }
                            });
                        }
                    }, 30);
                    try {
                        if (_gallery2FinFlag) _finMutex.acquire();
                    } catch (Exception ex) {}
                }
                // The third pass walks the same subcategories from the start, so the cursor and
                // the tile index are reset.
                _catI = 0;
                _pageI = 0;
                _pageCount = 0;
                final Timer t3 = new Timer();
                t3.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Same stepping as the tile loop, using _finMutex3 and the thumbnail pass.
                        while (_gallery3FinFlag) {
                            Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    GalleryActivity.super.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _gallery3FinFlag = buildGalleryP3(subCategories, publicationId, rundate);
                                            _finMutex3.release();
                                        }
                                    });
                                }
                            }, 30);
                            try {
                                if (_gallery3FinFlag) _finMutex3.acquire();
                            } catch (Exception ex) {}
                        }
                    }
                }, 30);
            }
        }, 30);
    }

    /**
     * Inflates one header per subcategory into sectionWrapper, titled from the subcategory, and
     * returns them in list order.
     */
    private ArrayList<View> buildGalleryP1(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup sectionWrapper = (ViewGroup) findViewById(R.id.sectionWrapper);
        ArrayList<View> views = new ArrayList<>();
        for (SubCategory subCategory : subCategories) {
            View v = inflater.inflate(R.layout.gallery_section, sectionWrapper, false);
            TextView label = (TextView) v.findViewById(R.id.sectionName);
            label.setText(subCategory.getTitle());
            views.add(v);
            sectionWrapper.addView(v);
        }
        return views;
    }

    /**
     * Adds one page tile per call and advances the cursor, returning false once every subcategory
     * is done. Example with two subcategories of 2 and 1 pages: calls handle (0,0), (0,1), (1,0),
     * and the fourth returns false.
     */
    private boolean buildGalleryP2(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {
        if (_catI >= subCategories.size()) return false;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final SubCategory subCategory = subCategories.get(_catI);

        View wrap = _sections.get(_catI);
        ViewGroup pageWrapper = (ViewGroup) wrap.findViewById(R.id.pagesWrapper);

        // Runs before the section is read; the cast below requires each subcategory here to be a
        // SubCategorySection.
        subCategory.downloadStories();
        Section s = ((SubCategorySection)subCategory).getSection();
        // The id is captured final so the tile's click opens the reader at this page.
        final String pageId = s.getPages().get(_pageI).getId();
        View v = inflater.inflate(R.layout.gallery_page, pageWrapper, false);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("com.quavazo.mynews360.PublicationId", publicationId);
                b.putString("com.quavazo.mynews360.Rundate", rundate);
                b.putString("com.quavazo.mynews360.StartPageId", pageId);
                ActivityLauncher.launchWithBackstack(GalleryActivity.this, EEditionReaderActivity.class, b);
            }
        });
        _pages.add(v);
        pageWrapper.addView(v);
        _pageCount++;

        // Past the last page of this section, move to page 0 of the next subcategory.
        _pageI++;
        if (_pageI >= s.getPages().size()) {
            _catI++;
            _pageI = 0;
        }

        return true;
    }

    /**
     * Sets one tile's thumbnail per call, following the same category/page order as the second
     * pass, so _pageCount lines up with the tile made for this page.
     */
    private boolean buildGalleryP3(final ArrayList<SubCategory> subCategories, final String publicationId, final String rundate) {
        if (_catI >= subCategories.size()) return false;
        final SubCategory subCategory = subCategories.get(_catI);

        subCategory.downloadStories();
        Section s = ((SubCategorySection)subCategory).getSection();
        Page p = s.getPages().get(_pageI);
        SmartImageViewDl image = (SmartImageViewDl) _pages.get(_pageCount).findViewById(R.id.image);
        // Requests the THUMB_16 size of the page image.
        image.setUrl(p.getImageUrl(ImageSize.THUMB_16.toInt()), true, true, true);
        _pageCount++;

        _pageI++;
        if (_pageI >= s.getPages().size()) {
            _catI++;
            _pageI = 0;
        }

        return true;
    }
}
