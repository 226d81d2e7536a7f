/*
 * Groups Ad entries parsed from JSON into spots keyed by location and picks one Ad per request.
 * fromJson adds a repeat of an exact location as a size alternative, and adds a location whose
 * letters-only form is already a key as a rotation entry. filter then either rotates round-robin,
 * picks the widest ad that fits the screen, or returns the single ad.
 */
package com.quavazo.mynews360.logic;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdSpot
{
  private String _location;
  private ArrayList<Ad> _ads = new ArrayList<Ad>();
  boolean _isRotational;
  private int _rotationIndex = 0;

  private AdSpot(Ad ad)
  {
    _location = ad.getLocation();

    _ads.add(ad);
  }

  public static Map<String, AdSpot> fromJson(JsonArray ads)
  {
    if (ads == null)
    {
      return null;
    }

    Map<String, AdSpot> result = new HashMap<String, AdSpot>();
    for (JsonObject adJson : ads)
    {
      Ad ad = Ad.fromJson(adJson);
      if (ad != null)
      {
        if (result.containsKey(ad.getLocation()))
        {
          result.get(ad.getLocation()).addMulti(ad);
        }
        else
        {
          // Every non-letter is stripped, so BannerView2 maps to BannerView. It joins that spot's
          // rotation only if BannerView came earlier in the array; otherwise it becomes its own
          // spot.
          String noNumbersLocation = ad.getLocation().replaceAll("[^a-zA-Z]", "");
          if (result.containsKey(noNumbersLocation))
          {
            result.get(noNumbersLocation).addRotation(ad);
          }
          else
          {
            result.put(ad.getLocation(), new AdSpot(ad));
          }
        }
      }
    }

    return result;
  }

  private void addRotation(Ad toAdd)
  {
    _ads.add(toAdd);
    // Once this is set, filter rotates through every ad in the list, including ones added by
    // addMulti, with no width check.
    _isRotational = true;
  }

  private void addMulti(Ad toAdd)
  {
    _ads.add(toAdd);
  }

  public Ad filter(Map<String, String> attrs)
  {
    if (_ads == null || _ads.size() == 0)
    {
      return null;
    }

    if (_isRotational)
    {
      try
      {
        //Whatever is at the index should be returned.
        //We want to return the ad for the index then increase
        //it no matter what.
        return _ads.get(_rotationIndex).filter(attrs);
      }
      finally
      {
        // The finally advances the index even when filter throws, then wraps it to 0: with three
        // ads, successive calls use 0, 1, 2, 0.
        _rotationIndex++;
        if (_rotationIndex >= _ads.size())
        {
          _rotationIndex = 0;
        }
      }
    }
    else if (_ads.size() > 1)
    {
      // Screen width is divided by Device.getDIPInt(1) and compared against raw AdSize widths;
      // ties keep the earlier ad because the test is strictly greater.
      int deviceWidth = Device.getScreenSize().getWidth() / Device.getDIPInt(1);
      Ad widestAd = null;
      int widestWidth = -1;
      for (int i = 0; i < _ads.size(); i++)
      {
        AdSize adSize = _ads.get(i).getSize();
        if (adSize.getWidth() <= deviceWidth)
        {
          if (widestAd == null || adSize.getWidth() > widestWidth)
          {
            widestAd = _ads.get(i);
            widestWidth = adSize.getWidth();
          }
        }
      }

      //No ad fits the device width
      if (widestAd == null)
      {
        return null;
      }

      return widestAd.filter(attrs);
    }
    else
    {
      return _ads.get(0).filter(attrs);
    }
  }
}
