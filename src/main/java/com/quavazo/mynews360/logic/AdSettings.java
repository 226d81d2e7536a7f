/*
 * Holds the app's ad configuration in static state: initialize sets the per-ad intervals and
 * builds a fixed-size Ad for each non-blank ad unit id, and setEnhanced installs AdSpots keyed by
 * location name. Each getter first looks up its location in the enhanced map and, if it is found,
 * returns that spot's filter result with no further checks. Otherwise it falls back to the Ad
 * built by initialize, applying interval and screen-width checks before calling Ad.filter with the
 * caller's attributes. Getters return null whenever no ad applies, so callers must handle null.
 */
package com.quavazo.mynews360.logic;

import com.google.android.gms.ads.AdSize;

import java.util.Map;

public class AdSettings
{
  public static int MainBannerRotationIntervalSeconds;

  private static final String TAG = ":AdSettings:";

  private static int _itemsPerAdInCategoryList;
  private static int _photosPerAdInPhotos;
  private static int _pagesPerAdInEEdition;
  private static int _storiesPerAdInReader;
  private static Ad _eEditionInterstitial;
  private static Ad _categoryList;
  private static Ad _galleryInterstitial;
  private static Ad _tabletStoriesInterstitial;
  private static Ad _tabletReaderBlock;
  private static Ad _tabletReaderScraper;
  private static Ad _phoneBanner;
  private static Ad _tabletBanner;
  private static Ad _teamSponsor;
  private static Ad _schoolSponsor;
  private static boolean _bannerTakeoverEnabled;

  private static Map<String, AdSpot> _enhancedAds;

  private AdSettings()
  {
  }

  /**
   * One-way switch: nothing here sets the flag back to false, so takeover stays on for the rest of
   * the process.
   */
  public static void enableBannerTakeover()
  {
    _bannerTakeoverEnabled = true;
  }

  public static boolean useBannerTakeover()
  {
    return _bannerTakeoverEnabled;
  }

  /**
   * Intervals are always overwritten, but an ad field is assigned only when its unit id is not
   * null, empty or whitespace. A blank id leaves that field as it was, so a second call keeps ads
   * built by an earlier one.
   */
  public static void initialize(int ItemsPerAdInCategoryList, int PhotosPerAdInPhotos, int PagesPerAdInEEdition, int StoriesPerAdInReader, String MobileApp_AdUnit_Interstitial, String MobileApp_AdUnit_CategoryInline, String MobileApp_AdUnit_PhoneBanner, String MobileApp_AdUnit_TabletBanner, String MobileApp_AdUnit_TabletStories, String MobileApp_AdUnit_TabletReader_Block, String MobileApp_AdUnit_TabletReader_Scraper)
  {
    _itemsPerAdInCategoryList = ItemsPerAdInCategoryList;
    _photosPerAdInPhotos = PhotosPerAdInPhotos;
    _pagesPerAdInEEdition = PagesPerAdInEEdition;
    _storiesPerAdInReader = StoriesPerAdInReader;

    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_Interstitial))
    {
      _eEditionInterstitial = new Ad(MobileApp_AdUnit_Interstitial, new AdSize(768, 1024));
    }
    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_CategoryInline))
    {
      // The category-inline unit id feeds two separate Ad objects, one for category lists and one
      // for gallery interstitials, both medium rectangles.
      _categoryList = new Ad(MobileApp_AdUnit_CategoryInline, AdSize.MEDIUM_RECTANGLE);
      _galleryInterstitial = new Ad(MobileApp_AdUnit_CategoryInline, AdSize.MEDIUM_RECTANGLE);
    }
    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_PhoneBanner))
    {
      _phoneBanner = new Ad(MobileApp_AdUnit_PhoneBanner, AdSize.BANNER);
    }
    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_TabletBanner))
    {
      _tabletBanner = new Ad(MobileApp_AdUnit_TabletBanner, AdSize.LEADERBOARD);
    }
    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_TabletStories))
    {
      _tabletStoriesInterstitial = new Ad(MobileApp_AdUnit_TabletStories, AdSize.MEDIUM_RECTANGLE);
    }

    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_TabletReader_Block))
    {
      _tabletReaderBlock = new Ad(MobileApp_AdUnit_TabletReader_Block, AdSize.MEDIUM_RECTANGLE);
    }
    if (!Utils.isNullEmptyOrWhiteSpace(MobileApp_AdUnit_TabletReader_Scraper))
    {
      _tabletReaderScraper = new Ad(MobileApp_AdUnit_TabletReader_Scraper, new AdSize(300, 600));
    }
  }

  /**
   * Replaces the whole map; passing null turns off the enhanced lookup in every getter, since each
   * one checks for null before containsKey.
   */
  public static void setEnhanced(Map<String, AdSpot> enhancedAds)
  {
    _enhancedAds = enhancedAds;
  }

  public static int getItemsPerAdInCategoryList()
  {
    return _itemsPerAdInCategoryList;
  }

  public static int getPhotosPerAdInPhotos()
  {
    return _photosPerAdInPhotos;
  }

  public static int getPagesPerAdInEEdition()
  {
    return _pagesPerAdInEEdition;
  }

  public static int getStoriesPerAdInReader()
  {
    return _storiesPerAdInReader;
  }

  public static Ad getEEditionInterstitial(Map<String, String> attrs)
  {
    // An enhanced EEditionInterstitial spot wins outright and skips the interval and width checks
    // below.
    if (_enhancedAds != null && _enhancedAds.containsKey("EEditionInterstitial"))
    {
      return _enhancedAds.get("EEditionInterstitial").filter(attrs);
    }

    if (_eEditionInterstitial == null)
    {
      Utils.log_i(TAG, "No Eedition Interstitial.", false);
      return null;
    }
    // An interval of 0 or 1 pages is treated as invalid, and no interstitial is returned.
    if (getPagesPerAdInEEdition() < 2)
    {
      Utils.log_i(TAG, "Eedition Interstitial has invalid interval. Interval: " + getPagesPerAdInEEdition(), false);
      return null;
    }
    // The ad's 768-unit width is passed through Device.getDIP and compared with the screen width;
    // a screen narrower than that result gets no interstitial.
    if (Device.getDIP(_eEditionInterstitial.getSize().getWidth()) > Device.getScreenSize().getWidth())
    {
      Utils.log_i(TAG, "Eedition Interstitial is too large for device. Ad Width: " + Device.getDIP(_eEditionInterstitial.getSize().getWidth()) + " | Device Width: " + Device.getScreenSize().getWidth(), false);
      return null;
    }

    return _eEditionInterstitial.filter(attrs);
  }

  public static Ad getCategoryList(Map<String, String> attrs)
  {
    if (_enhancedAds != null && _enhancedAds.containsKey("NewsView"))
    {
      return _enhancedAds.get("NewsView").filter(attrs);
    }

    if (_categoryList == null)
    {
      return null;
    }

    return _categoryList.filter(attrs);
  }

  public static Ad getTabletStoriesInterstitial(Map<String, String> attrs)
  {
    if (_enhancedAds != null && _enhancedAds.containsKey("ReaderInterstitial"))
    {
      return _enhancedAds.get("ReaderInterstitial").filter(attrs);
    }

    if (_tabletStoriesInterstitial == null)
    {
      Utils.log_i(TAG, "No Tablet Stories Interstitial.", false);
      return null;
    }
    // Same rule as the e-edition interval: fewer than 2 stories between ads yields null.
    if (getStoriesPerAdInReader() < 2)
    {
      Utils.log_i(TAG, "Tablet Stories Interstitial has invalid interval. Interval: " + getStoriesPerAdInReader(), false);
      return null;
    }

    // The medium-rectangle width, after Device.getDIP, must fit within the screen width.
    if (Device.getDIP(_tabletStoriesInterstitial.getSize().getWidth()) > Device.getScreenSize().getWidth())
    {
      Utils.log_i(TAG, "Tablet Stories Interstitial is too large for device. Ad Width: " + Device.getDIP(_tabletStoriesInterstitial.getSize().getWidth()) + " | Device Width: " + Device.getScreenSize().getWidth(), false);
      return null;
    }

    return _tabletStoriesInterstitial.filter(attrs);
  }

  //========================================================================================
  // Ads in Stories (Reader)
  //========================================================================================

  public static Ad getTabletReaderBlock(Map<String, String> attrs)
  {
    if (_enhancedAds != null && _enhancedAds.containsKey("ReaderBlock"))
    {
      return _enhancedAds.get("ReaderBlock").filter(attrs);
    }

    if (_tabletReaderBlock == null)
    {
      return null;
    }
    // Only screens at least as wide as Device.getDIP(768) get the block; narrower screens log and
    // get null.
    if (Device.getScreenSize().getWidth() >= Device.getDIP(768))
    {
      return _tabletReaderBlock.filter(attrs);
    }

    Utils.log_i(TAG, "Tablet Reader Block will not be shown on devices with a width less than 768", false);
    return null;
  }

  public static Ad getTabletReaderScraper(Map<String, String> attrs)
  {
    if (_enhancedAds != null && _enhancedAds.containsKey("ReaderScraper"))
    {
      return _enhancedAds.get("ReaderScraper").filter(attrs);
    }

    if (_tabletReaderScraper == null)
    {
      return null;
    }
    // The width gate is the same 768 threshold used for the reader block.
    if (Device.getScreenSize().getWidth() >= Device.getDIP(768))
    {
      return _tabletReaderScraper.filter(attrs);
    }

    Utils.log_i(TAG, "Tablet Reader Scraper will not be shown on devices with a width less than 768", false);
    return null;
  }

  //========================================================================================
  // Ads in Main Paper
  //========================================================================================

  public static Ad getMainBanner(Map<String, String> attrs)
  {
    // BannerView from the enhanced map replaces both the tablet and phone banners.
    if (_enhancedAds != null && _enhancedAds.containsKey("BannerView"))
    {
      return _enhancedAds.get("BannerView").filter(attrs);
    }

    // Checked widest first: a screen that fits the 728-wide leaderboard uses the tablet banner
    // and, if that is unset, returns null rather than falling back to the phone banner. For
    // example, a screen that fits 320 but not 728 after getDIP takes the phone branch below.
    if (Device.getScreenSize().getWidth() >= Device.getDIP(AdSize.LEADERBOARD.getWidth()))
    {
      Utils.log_i(TAG, "Using Banner Ad for Tablets", false);
      if (_tabletBanner == null)
      {
        return null;
      }
      return _tabletBanner.filter(attrs);
    }

    if (Device.getScreenSize().getWidth() >= Device.getDIP(AdSize.BANNER.getWidth()))
    {
      Utils.log_i(TAG, "Using Banner Ad for Phones", false);
      if (_phoneBanner == null)
      {
        return null;
      }
      return _phoneBanner.filter(attrs);
    }

    // Screens narrower than the converted 320-wide banner get no banner at all.
    Utils.log_i(TAG, "Not Using Banner Ad. The device is too small.", false);
    return null;
  }

  public static Ad getNewsInsert(Map<String, String> attrs)
  {
    // News inserts exist only as enhanced ReaderInline spots; without one there is no default.
    if (_enhancedAds != null && _enhancedAds.containsKey("ReaderInline"))
    {
      return _enhancedAds.get("ReaderInline").filter(attrs);
    }

    return null;
  }

  public static Ad getGalleryInterstitial(Map<String, String> attrs)
  {
    if (_enhancedAds != null && _enhancedAds.containsKey("PhotosView"))
    {
      return _enhancedAds.get("PhotosView").filter(attrs);
    }

    if (_galleryInterstitial == null)
    {
      return null;
    }

    return _galleryInterstitial.filter(attrs);
  }

  public static Ad getTeamSponsor(Map<String, String> attrs)
  {
    // The sponsor getters follow the same pattern: the enhanced spot first, then the static field
    // if it is set.
    if (_enhancedAds != null && _enhancedAds.containsKey("TeamSponsor"))
    {
      return _enhancedAds.get("TeamSponsor").filter(attrs);
    }

    if (_teamSponsor == null)
    {
      return null;
    }

    return _teamSponsor.filter(attrs);
  }

  public static Ad getSchoolSponsor(Map<String, String> attrs)
  {
    if (_enhancedAds != null && _enhancedAds.containsKey("SchoolSponsor"))
    {
      return _enhancedAds.get("SchoolSponsor").filter(attrs);
    }

    if (_schoolSponsor == null)
    {
      return null;
    }

    return _schoolSponsor.filter(attrs);
  }
}
