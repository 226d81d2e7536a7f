/*
 * Builds the list of sub-categories for a block-style category screen and hands it to
 * BlockActivityHelper. onCreate reads the intent extras, then runs one of three builders on a
 * single background thread: one from a story id, one from a publication id, or one from a parent
 * navigation item id. The result is posted back to the main looper. There, a null list finishes
 * the activity, and a non-null list creates the helper, points it at a story if one was given, and
 * supplies the categories. onResume and onPause reach the helper only once it exists, because it
 * is created asynchronously.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.api.Tag;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategory360;
import com.quavazo.mynews360.logic.SubCategorySection;
import com.quavazo.mynews360.logic.TagType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryBlockActivity extends MyNewsActivity {

    private static final String TAG = ":CatBlockAct:";

    private BlockActivityHelper _helper;
    private GTracker _tracker;

    @Override
    public void onResume() {
        if (_helper != null) {
            _helper.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (_helper != null) {
            _helper.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_block_activity);

        Intent intent = getIntent();
        // A missing parent id falls back to -1, so any value below 1 counts as "not supplied" when
        // the builder is chosen below.
        long parentItemId = (long)Utils.getExtraNumber(intent.getExtras(), "com.quavazo.mynews360.ParentItemId", -1.0);
        String publicationId = intent.getStringExtra("com.quavazo.mynews360.PublicationId");
        final String openToStoryId = Utils.getExtraNumber(intent.getExtras(), "com.quavazo.mynews360.OpenToStoryId");
        _tracker = GTracker.from(intent);
        // getTrackingName returns this tracker, so the screen refuses to start without one.
        if (_tracker == null) {
            throw new IllegalArgumentException("You must provide a tracking name!");
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            ArrayList<SubCategory> categories = null;
            try {
                // The order of these checks decides the builder. A story id wins only when there
                // is no parent id. With a parent id of 0 and a story id of "123", the story path
                // runs. With a parent id of 5 and a publication id "x", the publication path runs
                // ahead of the parent path.
                if (parentItemId < 1 && openToStoryId != null) {
                    categories = buildCategoryListFromStoryId(openToStoryId);
                } else if (publicationId != null && !publicationId.isEmpty()) {
                    categories = buildCategoryListFromPublicationId(publicationId);
                } else if (parentItemId > 0) {
                    categories = buildCategoryListFromParentId(parentItemId);
                }
            } catch (Exception ex) {
                Utils.log_e(TAG, "Unable to load Categories. Ex: " + ex.getMessage(), false);
                categories = null;
            }

            final ArrayList<SubCategory> categoriesCopy = categories;
            handler.post(() -> {
                if (categoriesCopy == null)
                {
                    // Builders also return null after they have launched another screen, so
                    // finishing here hands control to that screen.
                    super.finish();
                    return;
                }
                _helper = new BlockActivityHelper(CategoryBlockActivity.this);
                _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
                if (!Utils.isNullEmptyOrWhiteSpace(openToStoryId)) {
                    _helper.setOpenToStory(openToStoryId);
                }
                _helper.setSubCategories(categoriesCopy);
            });
        });
    }

    /**
     * Looks first in the current reader list for an exact MyNews360Story with the same id, and
     * downloads the story only if it is not found there. It then prefers the story's Category tag
     * over its Subcategory tag, and maps the tag's link id to a navigation item whose id becomes
     * the parent.
     */
    private ArrayList<SubCategory> buildCategoryListFromStoryId(String storyId) {
        MyNews360Story story = null;
        if (MyNewsApp.getCurrentStoryReaderList() != null) {
            for (Story iStory : MyNewsApp.getCurrentStoryReaderList()) {
                if (iStory.getClass() == MyNews360Story.class && iStory.getId().equals(storyId)) {
                    story = (MyNews360Story) iStory;
                    break;
                }
            }
        }
        if (story == null) {
            story = MyNews360Story.Companion.downloadStory(Long.parseLong(storyId));
        }
        if (story == null) {
            return null;
        }

        SubCategory360.addRecentStory(story);
        Tag categoryTag = story.findTagByLinkType(TagType.Category);
        if (categoryTag == null) {
            categoryTag = story.findTagByLinkType(TagType.Subcategory);
        }
        if (categoryTag == null) {
            // With no category tag there is nothing to group the story under, so the start screen
            // opens instead.
            ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen());
            return null;
        }
        long parentItemId = -1;
        // Only the first navigation item that links to the tag is used.
        for (NavItem ni: MyNewsApp.NavItems) {
            if (ni.getLinkItemId() == categoryTag.getLinkId()) {
                parentItemId = ni.getId();
                break;
            }
        }
        // When no navigation item links to the tag, the story opens on its own in StoryActivity,
        // and the reader list is replaced with just that story.
        if (parentItemId == -1) {
            Bundle b = new Bundle();
            b.putString("com.quavazo.mynews360.StoryId", storyId);
            GTracker.for360(Tracking.Name360.STORY_READER).addTo(b);
            ArrayList<Story> storyReaderList = new ArrayList<>();
            storyReaderList.add(story);
            MyNewsApp.setCurrentStoryReaderList(storyReaderList);

            ActivityLauncher.launchMenuActivity(this, StoryActivity.class, b);
            return null;
        }

        // These values go into the crash log as breadcrumbs for later reports.
        String message = String.format("Story id: %s%n", storyId);
        message += String.format("Tag id: %d%n", categoryTag.getId());
        message += String.format("Tag link id: %d%n", categoryTag.getLinkId());
        message += String.format("Parent id: %d%n", parentItemId);
        FirebaseCrashlytics.getInstance().log(message);

        return buildCategoryListFromParentId(parentItemId);
    }

    /**
     * Makes one pass over NavItems. The item whose id matches becomes the main category, and each
     * item whose parent id matches becomes a child. The main category is inserted at index 0, and
     * the children follow in NavItems order. If several items share the id, the last one wins.
     */
    private ArrayList<SubCategory> buildCategoryListFromParentId(long parentItemId) {
        ArrayList<SubCategory> categories = new ArrayList<>();
        SubCategory mainCategory = null;

        for (NavItem ni : MyNewsApp.NavItems) {
            if (ni.getId() == parentItemId) {
                mainCategory = new SubCategory360(ni);
            }
            if (ni.getParentId() == parentItemId) {
                categories.add(new SubCategory360(ni));
            }
        }

        categories.add(0, mainCategory);
        return categories;
    }

    private ArrayList<SubCategory> buildCategoryListFromPublicationId(String publicationId) {
        ArrayList<SubCategory> categories = new ArrayList<>();

        // Only the first entry of the latest rundates is used as the issue date, and a blank date
        // gives null.
        List<String> rundates = Rundates.downloadLatest(publicationId);
        String rundate = rundates.get(0);
        if (Utils.isNullEmptyOrWhiteSpace(rundate)) {
            return null;
        }

        Publication publication = Publication.download(publicationId, rundate, null, false);
        if (publication == null || publication.getSections().size() == 0) {
            return null;
        }

        // Null sections and sections without pages are skipped, so every entry has content to
        // show.
        for (Section section : publication.getSections()) {
            if (section == null || section.getPages().isEmpty()) {
                continue;
            }
            categories.add(new SubCategorySection(section, rundate));
        }

        return categories;
    }

    @Override
    public GTracker getTrackingName() {
        return _tracker;
    }

}
