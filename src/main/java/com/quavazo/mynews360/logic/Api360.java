/*
 * Api client whose base URL and portal id come from statics set by initialize, which must run
 * before construction. Each constructor passes that URL and a fixed key to Api and adds portal_id
 * as a default query parameter.
 */
package com.quavazo.mynews360.logic;

public final class Api360 extends Api
{
  private static final String TAG = ":Api360:";

  private static String _apiPath;
  private static String _portalId;

  public static void initialize(String apiPath, String portalId)
  {
    _apiPath = apiPath;
    _portalId = portalId;
  }

  public Api360(String apiPath, int version, boolean encrypted, DownloadOptions dlOptions)
  {
    super(_apiPath, "MyNews360-Portal-Key-001", apiPath, version, encrypted, dlOptions);
    _additionalParams.addParam("portal_id", _portalId);
  }

  public Api360(String apiPath, boolean encrypted)
  {
    // Defaults to API version 1 and a fresh DownloadOptions.
    this(apiPath, 1, encrypted, null);
  }

  public Api360(String apiPath, int version, boolean encrypted)
  {
    this(apiPath, version, encrypted, null);
  }
}
