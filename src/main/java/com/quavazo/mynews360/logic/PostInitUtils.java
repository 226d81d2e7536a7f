package com.quavazo.mynews360.logic;

import android.os.AsyncTask;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.api.Beacon;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.logic.fcm.Fcm;

import java.util.ArrayList;
import java.util.List;

// Background work that is started after the app has been initialized.
public class PostInitUtils {

    // Stops network operations from happening on the main UI thread.
    public static void startPostInitWork() {
        // All steps run in order on one background thread, so the eEdition preload starts only
        // after every nav item's top stories have downloaded.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Runs in both MTS and 360 mode; everything after it is 360 only.
                Fcm.initialize();

                if (App360.isEnabled()) {

                    Beacon.Companion.downloadBeacons();
                    if (Syncronex.usingSycronex())
                        Syncronex.initializePost();

                    if (MyNewsApp.NavItems != null) {
                        // One blocking download per nav item, in list order.
                        for (NavItem navItem : MyNewsApp.NavItems) {
                            List<MyNews360Story> data = MyNews360Story.Companion.downloadTop25(navItem.getId(), navItem.getLinkItemId());
                            navItem.setStories(data);

                            //- if we have ANY stories all over the board. activate it
                            if (!MyNewsApp.SearchActive) {
                                // Once any nav item has stories, search stays active; this loop
                                // never sets it back to false.
                                if (data != null && data.size() > 0) {
                                    MyNewsApp.SearchActive = true;
                                }
                            }
                        }
                    }

                    initializeEEditionPreloader();
                }

                return null;
            }
        }.execute();
    }

    // eEdition preloading for all publications.
    private static void initializeEEditionPreloader() {
        // There are no publications available so no need to start the preloader.
        if (MyNewsApp.getPublisher(false) == null || MyNewsApp.getPublisher(false).getPublications() == null) {
            return;
        }

        // Conditional to check if there is insufficient data for requesting subscriptions. If the
        // user is not signed in or does not have any subscriptions then no need to proceed.
        if (!User.isSignedIn() || !User.hasSubscriptions()) {
            return;
        }

        // executors is used in the downloader to hold different Downloader.Executor objects. These
        // objects are used to house logic that can encapsulate a function to be executed.
        List<Downloader.Executor> executors = new ArrayList<>();

        // For each of the publications available, compile the eEdition images that need to be
        // downloaded. They will be downloaded in order.
        List<Publication> publications = MyNewsApp.getPublisher(true).getPublications();
        // Executors from all publications go into one list, in publication order, and are handed
        // to a single downloader.
        for (Publication publication : publications) {
            setupEEditionPreload(publication, executors);
        }

        // If there is anything to download, get a Downloader object.
        if (executors.size() > 0) {
            Downloader dl = Downloader.download("eEditionPreload", executors);

            // If the downloader was returned properly, execute it.
            if (dl != null) {
                dl.execute();
            }
        }
    }

    // eEdition preloading for a single publication.
    public static void initializeEEditionPreloader(String publicationId) {
        // There are no publications available so no need to start the preloader.
        if (MyNewsApp.getPublisher(false) == null || MyNewsApp.getPublisher(false).getPublications() == null) {
            return;
        }

        // Conditional to check if there is insufficient data for requesting subscriptions. If the
        // user is not signed in or does not have any subscriptions then no need to proceed.
        if (!User.isSignedIn() || !User.hasSubscriptions()) {
            return;
        }

        // executors is used in the downloader to hold different Downloader.Executor objects. These
        // objects are used to house logic that can encapsulate a function to be executed.
        List<Downloader.Executor> executors = new ArrayList<>();

        // For the publication with this id, compile the eEdition images that need to be
        // downloaded. They will be downloaded in order.
        Publication publication = MyNewsApp.getPublisher(true).getPublicationById(publicationId);
        if (publication != null) {
            setupEEditionPreload(publication, executors);
        }

        // If there is anything to download, get a Downloader object.
        if (executors.size() > 0) {
            Downloader dl = Downloader.download("eEditionPreload", executors);

            // If the downloader was returned properly, execute it.
            if (dl != null) {
                dl.execute();
            }
        }
    }

    // Adds the preload executors for a publication the user is subscribed to.
    private static void setupEEditionPreload(Publication publication, List<Downloader.Executor> executors) {
        // Only publications the user is subscribed to are preloaded.
        if (!User.hasSubscription(publication.getId())) {
            return;
        }

        // If there are publication sections, then use them. Otherwise, download the publication
        // for the latest rundate.
        if (publication.getSections().size() == 0) {
            Rundates rundates = Rundates.downloadLatest(publication.getId());
            if (rundates == null) {
                return;
            }

            // Get the most recent rundate and download the publication for it.
            String rundateDD = rundates.get(0);

            if (Utils.isNullEmptyOrWhiteSpace(rundateDD)) {
                return;
            }

            publication = Publication.download(publication.getId(), rundateDD, null, false);
            if (publication == null) {
                return;
            }

            if (publication.getSections().size() == 0) {
                return;
            }
        }

        // If we get to here, that means we got a valid publication with sections. Let's add
        // them to the executors list to be downloaded.
        buildEEditionExecutors(publication, executors, true, false);
        buildEEditionExecutors(publication, executors, false, !PortalSettings.autoLoadEedition());
    }

    // Adds one executor per page; with sectionFrontsOnly only the first page of each section.
    private static void buildEEditionExecutors(Publication publication, List<Downloader.Executor> executors, final boolean downloadThumbnail, final boolean sectionFrontsOnly) {
        for (final Section section : publication.getSections()) {
            if (section == null || section.getPages() == null || section.getPages().size() == 0) {
                continue;
            }

            // Cleared only after an executor is added. A null first page is skipped without
            // clearing it, so the next page counts as the section front.
            boolean isFirstPage = true;
            for (final Page page : section.getPages()) {
                if (page == null || (sectionFrontsOnly && !isFirstPage)) {
                    continue;
                }

                executors.add(new Downloader.Executor() {
                    @Override
                    public byte[] execute() {
                        Utils.log_i("eEditionPreload", "page: " + page.getId() + " | type: " + (downloadThumbnail ? "thumbnail" : "pdf"), false);

                        if (downloadThumbnail) {
                            return page.downloadImage(PortalSettings.getEeditionMinSize().toInt());
                        }

                        return Page.downloadPDFImage(page.getId(), publication.getId(), null);
                    }

                    @Override
                    public boolean onPreExecute() {
                        return false;
                    }

                    @Override
                    public void onPostExecute(final byte[] response) {
                    }
                });

                isFirstPage = false;
            }
        }
    }

}
